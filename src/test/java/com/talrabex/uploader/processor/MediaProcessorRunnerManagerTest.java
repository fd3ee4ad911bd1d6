/*
 * Starts MediaProcessorRunnerManager by hand, on a fresh temporary folder for each test, and
 * checks what initialize does with the queue file itemQueue and the temp and Data folders beside
 * it. start calls every setter before initialize, which then works on the folder and settings they
 * gave, with one processor thread. stagedDataFile creates a batch in the DEMO collection through
 * the application's MediaBatchService, writes a one-row CSV under temp/<batchId>, and builds the
 * runner for it. awaitRecord polls the test Editor until a record with that title appears, which
 * shows the runner was processed. waitedOn finds a processor thread by the object it waits on.
 */
package com.talrabex.uploader.processor;

import static com.talrabex.uploader.TestApp.EDITOR;
import static com.talrabex.uploader.TestApp.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrabex.uploader.TestApp;
import com.talrabex.uploader.processor.queue.PersistentQueue;
import com.talrabex.uploader.service.MediaBatchService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The manager opens the persistent queue at start-up, moves an unreadable one aside, cleans
 * leftovers only when the queue is empty, and processes what was left queued.
 */
class MediaProcessorRunnerManagerTest {

	private static final String DEMO = "DEMO~1~1";

	/** A manager started as Spring starts it, on its own folder. */
	private static MediaProcessorRunnerManager start(File dir) throws Exception {
		MediaProcessorRunnerManager manager = new MediaProcessorRunnerManager();
		manager.setQueueFileDir(dir.getPath());
		manager.setBaseMediaDir(dir.getPath());
		manager.setCacheMaxSize(100);
		manager.setTotalProcessorThreads(1);
		manager.setMediaBatchService(TestApp.bean(MediaBatchService.class));
		// initialize runs last, after the folder, cache and thread settings are in place.
		manager.initialize();
		return manager;
	}

	/** A data file staged for a new batch, and the runner that uploads it. */
	private static MediaProcessorRunner stagedDataFile(File dir, String title) throws Exception {
		String batchId = TestApp.bean(MediaBatchService.class).createMediaBatch(DEMO, "admin");
		// With batch id 7 and the title "Left in the queue", the file is temp/7/Left in the
		// queue.csv under the test folder.
		File staged = new File(dir, "temp/" + batchId + "/" + title + ".csv");
		staged.getParentFile().mkdirs();
		// A header and one row, so the import should make exactly one record with this title.
		Files.write(staged.toPath(), ("Title\n" + title + "\n").getBytes(StandardCharsets.UTF_8));
		MediaProcessorRunner runner = new MediaProcessorRunner();
		runner.init(batchId, DEMO, staged, dir.getPath() + "/temp", false, 3, null, true, true, "admin", "1", 0);
		return runner;
	}

	/** Whether a thread waits on the given queue, as an idle processor thread does. */
	private static boolean waitedOn(Object queue) {
		// Each thread's LockInfo carries the identity hash of the object it is blocked or waiting
		// on. A thread is counted when that hash matches the queue's.
		int id = System.identityHashCode(queue);
		return Arrays.stream(ManagementFactory.getThreadMXBean().dumpAllThreads(true, false))
				.anyMatch(t -> t.getLockInfo() != null && t.getLockInfo().getIdentityHashCode() == id);
	}

	private static void awaitRecord(String title) throws InterruptedException {
		await("record " + title, () -> EDITOR.getRecords().values().stream().anyMatch(r -> title.equals(r.fields.get("title"))));
	}

	@Test
	void emptyQueueCleansLeftoversButKeepsData() throws Exception {
		// Each test's folder lies under TestApp.WORK, so queue files and leftovers never mix
		// between tests.
		File dir = Files.createTempDirectory(TestApp.WORK.toPath(), "clean").toFile();
		File leftover = new File(dir, "temp/9/left.png");
		File log = new File(dir, "Data/logs/import.log");
		leftover.getParentFile().mkdirs();
		log.getParentFile().mkdirs();
		Files.write(leftover.toPath(), new byte[] { 1 });
		Files.write(log.toPath(), new byte[] { 1 });
		// With no queue file the queue opens empty, so the leftover under temp is deleted, while
		// files under Data, such as the log, are kept.
		start(dir);
		assertFalse(leftover.exists());
		assertTrue(log.exists());
	}

	@Test
	void unreadableQueueIsMovedAsideAndNothingIsCleaned() throws Exception {
		File dir = Files.createTempDirectory(TestApp.WORK.toPath(), "bad").toFile();
		// Text that cannot be read as a queue.
		Files.write(new File(dir, "itemQueue").toPath(), "not a queue".getBytes(StandardCharsets.UTF_8));
		File staged = new File(dir, "temp/9/kept.png");
		staged.getParentFile().mkdirs();
		Files.write(staged.toPath(), new byte[] { 1 });

		MediaProcessorRunnerManager manager = start(dir);
		// The unreadable file is renamed to a name starting with itemQueue.bad-, once and with its
		// content unchanged. Nothing under temp is cleaned, since cleaning needs a queue known to
		// be empty, and the manager carries on with an empty queue.
		String[] moved = dir.list((d, name) -> name.startsWith("itemQueue.bad-"));
		assertEquals(1, moved.length);
		assertEquals("not a queue", new String(Files.readAllBytes(new File(dir, moved[0]).toPath()), StandardCharsets.UTF_8));
		assertTrue(staged.exists());
		assertEquals(0, manager.getItemCountInQueue());

		// The new queue still accepts and processes work after the bad file was moved aside.
		manager.addItemToQueue(stagedDataFile(dir, "After a bad queue"));
		awaitRecord("After a bad queue");
	}

	@Test
	void itemsLeftQueuedAreProcessedAfterRestart() throws Exception {
		File dir = Files.createTempDirectory(TestApp.WORK.toPath(), "restart").toFile();
		// A queue written at the same path before the manager starts plays the part of one left
		// from an earlier run.
		PersistentQueue<MediaProcessorRunner> before = new PersistentQueue<MediaProcessorRunner>(dir + "/itemQueue");
		MediaProcessorRunner runner = stagedDataFile(dir, "Left in the queue");
		before.add(runner);

		start(dir);
		awaitRecord("Left in the queue");
		// A queue reopened on the same file is empty, so the processed item was also removed on
		// disk.
		assertTrue(new PersistentQueue<MediaProcessorRunner>(dir + "/itemQueue").isEmpty());
	}

	@Test
	void shutdownEndsTheProcessorThreads() throws Exception {
		MediaProcessorRunnerManager manager = start(Files.createTempDirectory(TestApp.WORK.toPath(), "stop").toFile());
		// Wait until the single processor thread is idle on the queue, so that the check after
		// shutdown proves the thread ended rather than never started.
		await("processor thread waiting", () -> waitedOn(manager.queue));
		manager.shutdown();
		await("processor thread ended", () -> !waitedOn(manager.queue));
	}
}
