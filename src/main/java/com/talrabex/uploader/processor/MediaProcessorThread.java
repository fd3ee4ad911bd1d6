package com.talrabex.uploader.processor;

import com.talrabex.uploader.processor.queue.PersistentQueue;
import com.talrabex.uploader.util.QueueUtil;

import java.util.Observable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs queued MediaProcessorRunner items one at a time on this thread, and tells its observers
 * the processing info of each item once it has run.
 */
public class MediaProcessorThread extends Observable implements Runnable {

	/**
	 * The queue is also the monitor: PersistentQueue.add notifies on it and run() waits on it.
	 */
	protected PersistentQueue<MediaProcessorRunner> queue;
	protected final Log logger = LogFactory.getLog(getClass());

	public MediaProcessorThread(PersistentQueue<MediaProcessorRunner> queue) {
		this.queue = queue;
	}

	public void run() {
		logger.info("MediaProcessorThread(): Thread started: [" +
			Thread.currentThread().getName() + "]");

		while (true) {
			try {
				MediaProcessorRunner work;

				synchronized (queue) {
					// The wait is rechecked in a loop so a wake-up with an empty queue waits
					// again.
					while (queue.isEmpty()) {
						queue.wait();
					}

					work = QueueUtil.getItemFromQueue(queue);
				}

				// Runs outside the lock so items can be added while a file is processed. Items run
				// strictly one after another.
				work.run();

				setChanged();
				notifyObservers(work.getProcessingInfo());

			} catch (InterruptedException ie) {
				logger.info(ie.getMessage());
				ie.printStackTrace();
				// interrupted by the manager's shutdown: the thread ends
				return;
			}
		}
	}
}
