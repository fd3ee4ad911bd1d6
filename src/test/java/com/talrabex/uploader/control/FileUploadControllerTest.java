/*
 * Posts files to /upload as a Browser form would and follows each through the background queue
 * into EDITOR: batch elements and their status, media entries with type, metadata and image
 * analysis options, records, authority records, links, supplemental and received files. The
 * helpers build the form fields, find a batch element by source file name and wait for it to reach
 * status 4 before reading its media entry. The refusal tests check the answer text or HTTP status,
 * that EDITOR's batch gained no element, and that no copy was left under WORK's
 * media/temp/<batchId> folder.
 */
package com.talrabex.uploader.control;

import static com.talrabex.uploader.TestApp.EDITOR;
import static com.talrabex.uploader.TestApp.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.talrabex.uploader.TestApp;
import com.talrabex.uploader.TestApp.Browser;
import com.talrabex.uploader.processor.MediaProcessorRunnerManager;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MvcResult;

import standin.editor.EditorStore.MediaEntry;

/**
 * The upload form, uploads of each kind through the queue to the Editor, and the rules an upload
 * is checked against.
 */
class FileUploadControllerTest {

	private static final String DEMO = "DEMO~1~1";

	private static long id(String batchId) {
		return Long.parseLong(batchId);
	}

	/**
	 * batchId and collectionId always go first, then any extra pairs; with params {"srcMediaId",
	 * "12"} the form fields are batchId, collectionId and srcMediaId = "12".
	 */
	private static String upload(Browser browser, String batchId, String collectionId, String name, byte[] content,
			String... params) throws Exception {
		String[] all = new String[params.length + 4];
		all[0] = "batchId";
		all[1] = batchId;
		all[2] = "collectionId";
		all[3] = collectionId;
		System.arraycopy(params, 0, all, 4, params.length);
		return browser.upload("/upload", all, name, content).getResponse().getContentAsString();
	}

	/**
	 * Answers null until EDITOR's batch has an element with this source file name.
	 */
	private static MediaBatchElement element(String batchId, String fileName) {
		return EDITOR.getBatch(id(batchId)).getBatchElements().stream()
				.filter(e -> fileName.equals(e.getSrcFileName())).findFirst().orElse(null);
	}

	private static MediaEntry awaitFinalized(String batchId, String fileName) throws InterruptedException {
		// The null check comes first so the status is only read once the element exists; then the
		// media entry of that element is answered.
		await(fileName + " finalized", () -> element(batchId, fileName) != null && element(batchId, fileName).getElementStatus() == 4);
		return EDITOR.getMediaEntry(element(batchId, fileName).getMedia().getMediaId());
	}

	@Test
	void uploadFormCarriesBatchAndCollection() throws Exception {
		// The query values come back in the model as strings, so batchId is "5", not a number.
		MvcResult result = Browser.signedIn("admin").get("/upload?batchId=5&collectionId=" + DEMO);
		assertEquals("upload", result.getModelAndView().getViewName());
		assertEquals("5", result.getModelAndView().getModel().get("batchId"));
		assertEquals(DEMO, result.getModelAndView().getModel().get("collectionId"));
	}

	@Test
	void mediaUploadGoesThroughTheQueueToTheEditor() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		// The CSV goes first so that a record with filename "dawn" exists before the image
		// arrives, and the link asserted below can be made.
		upload(browser, batchId, DEMO, "dawn.csv", "File Name,Title\ndawn,Dawn\n".getBytes(StandardCharsets.UTF_8));
		await("record", () -> EDITOR.getRecords().values().stream().anyMatch(r -> r.batchId == id(batchId)));
		String answer = upload(browser, batchId, DEMO, "dawn.png", TestApp.png(300, 200, Color.RED));
		// The immediate answer already names the file and its batchElementId, before processing is
		// done.
		assertTrue(answer.contains("\"name\":\"dawn.png\"") && answer.contains("batchElementId"), answer);

		MediaEntry media = awaitFinalized(batchId, "dawn.png");
		assertEquals(1, media.media.getType());
		assertTrue(media.saved);
		assertTrue(media.metadata.contains("\"height\":\"200\""), media.metadata);
		assertTrue(EDITOR.getLinks().containsValue(media.media.getMediaId()));
		assertTrue(EDITOR.getReceivedFiles(id(batchId)).stream().anyMatch(f -> f.getPath().contains("Size0")));
		MediaProcessorRunnerManager manager = TestApp.bean(MediaProcessorRunnerManager.class);
		// The manager caches the status in the background, so it is awaited even after the element
		// reached status 4.
		await("status cached", () -> manager.getStatus(batchId, "dawn.png") != null);
		InscribeMediaRecord status = manager.getStatus(batchId, "dawn.png");
		assertEquals(media.media.getMediaId(), status.getMediaId());
		assertEquals("Dawn", status.getFieldValueMap().get("title"));
		// The uploaded copy in the temporary batch folder is gone once processing is done.
		assertFalse(new File(TestApp.WORK, "media/temp/" + batchId + "/dawn.png").exists());
	}

	@Test
	void dataUploadMakesRecords() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		String answer = upload(browser, batchId, DEMO, "people.csv", "Title,Creator\nOne,Ann\nTwo,Bob\n".getBytes(StandardCharsets.UTF_8));
		// A CSV is answered with isDataFile set to the string "true"; its two rows become two
		// records.
		assertTrue(answer.contains("\"isDataFile\":\"true\""), answer);
		await("records", () -> EDITOR.getRecords().values().stream().filter(r -> r.batchId == id(batchId)).count() == 2);
		assertTrue(EDITOR.getRecords().values().stream().anyMatch(r -> "Bob".equals(r.fields.get("creator"))));
	}

	@Test
	void supplementalUploadAddsToTheSourceMedia() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		upload(browser, batchId, DEMO, "base.png", TestApp.png(20, 20, Color.GRAY));
		long mediaId = awaitFinalized(batchId, "base.png").media.getMediaId();
		// srcMediaId names base.png's media, so notes.txt is stored as a supplemental file of that
		// media rather than as a new element.
		upload(browser, batchId, DEMO, "notes.txt", "more about it".getBytes(StandardCharsets.UTF_8), "srcMediaId", String.valueOf(mediaId));
		await("supplemental file", () -> EDITOR.getSupplementalFiles(mediaId).stream().anyMatch(f -> f.getName().equals("notes.txt")));
	}

	@Test
	void authorityUploadGoesToTheCurrentAuthority() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		// The current authority is a session setting, so it must be posted before the upload; the
		// CSV rows then go to "Places" instead of becoming batch records.
		browser.perform(post("/batch/settings").param("currentAuthority", "Places"));
		upload(browser, batchId, DEMO, "places.csv", "Title\nLisbon\nOslo\n".getBytes(StandardCharsets.UTF_8));
		await("authority records", () -> EDITOR.getAuthorityRecords("Places").size() == 2);
		assertTrue(EDITOR.getRecords().values().stream().noneMatch(r -> r.batchId == id(batchId)));

		Browser editor = Browser.signedIn("editor");
		String archive = editor.newBatch("DEMO~2~1");
		editor.perform(post("/batch/settings").param("currentAuthority", "Places"));
		// editor in DEMO~2~1 with the same authority set is refused, and no copy of the file stays
		// in the temporary folder.
		String refused = upload(editor, archive, "DEMO~2~1", "rome.csv", "Title\nRome\n".getBytes(StandardCharsets.UTF_8));
		assertTrue(refused.contains("permission to upload it"), refused);
		assertFalse(new File(TestApp.WORK, "media/temp/" + archive + "/rome.csv").exists());
	}

	@Test
	void imageAnalysisIsRequestedWhereTheCollectionHasIt() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		// The analysis options reach EDITOR in the order label, text.
		browser.perform(post("/batch/settings").param("labelDetectionEnabled", "true").param("textDetectionEnabled", "true"));
		upload(browser, batchId, DEMO, "sign.png", TestApp.png(40, 40, Color.WHITE));
		MediaEntry media = awaitFinalized(batchId, "sign.png");
		await("analysis", () -> media.imageAnalysisOptions != null);
		assertEquals(List.of("LABEL_DETECTION", "TEXT_DETECTION"), media.imageAnalysisOptions);

		String archive = browser.newBatch("DEMO~2~1");
		// The session still has detection enabled, so the null options here come from DEMO~2~1
		// itself.
		upload(browser, archive, "DEMO~2~1", "plain.png", TestApp.png(40, 40, Color.WHITE));
		assertEquals(null, awaitFinalized(archive, "plain.png").imageAnalysisOptions);
	}

	@Test
	void pdfAndVideoBringTheirFirstPageAndFrame() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		upload(browser, batchId, DEMO, "clips.csv", "Title\nClip\n".getBytes(StandardCharsets.UTF_8));
		await("record", () -> EDITOR.getRecords().values().stream().anyMatch(r -> r.batchId == id(batchId)));
		String recordId = EDITOR.getRecords().values().stream().filter(r -> r.batchId == id(batchId)).findFirst().get().recordId;
		// Each PDF and video upload also yields a second element, report.jpg and clip.bmp, whose
		// media type is the same 1 a PNG gets.
		upload(browser, batchId, DEMO, "report.pdf", TestApp.pdf());
		// mappingRecordId links the video to the CSV's record, checked at the end.
		upload(browser, batchId, DEMO, "clip.mp4", TestApp.video(), "mappingRecordId", recordId);
		assertEquals(4, awaitFinalized(batchId, "report.pdf").media.getType());
		assertEquals(1, awaitFinalized(batchId, "report.jpg").media.getType());
		MediaEntry video = awaitFinalized(batchId, "clip.mp4");
		assertEquals(3, video.media.getType());
		assertEquals(1, awaitFinalized(batchId, "clip.bmp").media.getType());
		assertEquals(video.media.getMediaId(), EDITOR.getLinks().get(recordId));
	}

	@Test
	void uploadOverTheSizeLimitIsRefused() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		MvcResult result = browser.upload("/upload", new String[] { "batchId", batchId, "collectionId", DEMO },
				"huge.png", new byte[(int) TestApp.MAX_UPLOAD + 1]);
		assertEquals(413, result.getResponse().getStatus());
		assertTrue(result.getResponse().getContentAsString().startsWith("File is larger than the maximum upload size"));
		assertEquals(0, EDITOR.getBatch(id(batchId)).getBatchElements().size());
	}

	@Test
	void uploadWithoutMediaPermissionIsRefusedAndNothingQueued() throws Exception {
		// cataloguer may use DEMO~2~1 but is refused the media upload, with nothing added to the
		// batch or left in the temporary folder.
		Browser browser = Browser.signedIn("cataloguer");
		String batchId = browser.newBatch("DEMO~2~1");
		String answer = upload(browser, batchId, "DEMO~2~1", "other.png", TestApp.png(10, 10, Color.RED));
		assertTrue(answer.contains("permission to upload media"), answer);
		assertEquals(0, EDITOR.getBatch(id(batchId)).getBatchElements().size());
		assertFalse(new File(TestApp.WORK, "media/temp/" + batchId + "/other.png").exists());
	}

	@Test
	void fileNameAlreadyInTheBatchIsRefused() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		upload(browser, batchId, DEMO, "twice.png", TestApp.png(10, 10, Color.RED));
		// Two files in one request: the answer is a JSON array with one entry per file in the
		// order sent, so the repeated name fails while the other still goes through.
		String answer = browser.upload("/upload", new String[] { "batchId", batchId, "collectionId", DEMO },
				"twice.png", TestApp.png(10, 10, Color.BLUE), "once.png", TestApp.png(10, 10, Color.GREEN))
				.getResponse().getContentAsString();
		List<Map<String, String>> results = new ObjectMapper().readValue(answer, new TypeReference<List<Map<String, String>>>() {});
		assertEquals(2, results.size(), answer);
		assertTrue(results.get(0).get("error").contains("already in this batch"), answer);
		assertEquals("once.png", results.get(1).get("name"));
		assertNull(results.get(1).get("error"), answer);
		// Only the first twice.png became an element.
		assertEquals(1, EDITOR.getBatch(id(batchId)).getBatchElements().stream().filter(e -> "twice.png".equals(e.getSrcFileName())).count());
	}

	@Test
	void uploadOutsideTheOpenBatchIsRefused() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String other = browser.newBatch(DEMO);
		// Opening a second batch leaves "other" no longer open, so uploading to it answers "null"
		// and stores nothing.
		browser.newBatch(DEMO);
		assertEquals("null", upload(browser, other, DEMO, "elsewhere.png", TestApp.png(10, 10, Color.RED)));
		assertEquals(0, EDITOR.getBatch(id(other)).getBatchElements().size());
		assertFalse(new File(TestApp.WORK, "media/temp/" + other + "/elsewhere.png").exists());

		// A batch id with parent-folder steps is also answered "null", and no folder appears in
		// WORK or WORK's media folder.
		String answer = upload(browser, "../../escaped", DEMO, "x.csv", "Title\nx\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("null", answer);
		assertFalse(new File(TestApp.WORK, "escaped").exists());
		assertFalse(new File(TestApp.WORK, "media/escaped").exists());
	}

	@Test
	void processingFailureMarksTheElementWithTheErrorStatus() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		upload(browser, batchId, DEMO, "broken.jpg", "not an image".getBytes(StandardCharsets.UTF_8));
		// Bytes that are not an image leave the element with status 2, with no media in EDITOR and
		// 0 processed media on the batch page.
		await("error status", () -> element(batchId, "broken.jpg").getElementStatus() == 2);
		assertNotNull(element(batchId, "broken.jpg"));
		assertTrue(EDITOR.getMediaEntries().values().stream().noneMatch(m -> m.batchId == id(batchId)));
		Map<String, Object> model = browser.get("/batch/" + batchId).getModelAndView().getModel();
		assertEquals(0, model.get("processedMediaCount"));
	}
}
