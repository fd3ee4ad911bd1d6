package com.talrabex.uploader.processor;

import com.talrabex.uploader.processor.queue.PersistentQueue;
import com.talrabex.uploader.util.QueueUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs queued MediaProcessorRunner items one at a time on this thread.
 */
public class MediaProcessorRunnerManager extends Thread {

	/**
	 * The queue is also the monitor. addItemToQueue notifies on it and run() waits on it.
	 */
	protected PersistentQueue<MediaProcessorRunner> queue;
    protected final Log logger = LogFactory.getLog(getClass());

    protected String queueFileDir = null;
    /**
     * The queue file path is queueFileDir + "/" + queueFileName. Set queueFileDir before
     * initialize(), or the path starts with "null/".
     */
    protected String queueFileName = "itemQueue";

    /**
     * Must run once before addItemToQueue or getItemCountInQueue, since both lock on queue.
     */
    public void initialize() {
        queue = QueueUtil.createNewQueue(queueFileDir + "/" + queueFileName);
        logger.info("Queue size before start(): " + queue.size() +
                    " Thread: [" + Thread.currentThread().getName() + "]");
        logger.debug("Active count before: " + Thread.activeCount() +
                    " Thread: [" + Thread.currentThread().getName() + "]");
        start();

        logger.debug("Active count after: " + Thread.activeCount() +
                    " Thread: [" + Thread.currentThread().getName() + "]");
    }
   
    /**
     * Returns false when QueueUtil rejects the item. Only an accepted item wakes the worker.
     */
    public boolean addItemToQueue(MediaProcessorRunner r) {
        synchronized (queue) {
            if (QueueUtil.addItemToQueue(queue, r)) {
                queue.notifyAll();
                return true;
            }
            return false;
        }
    }

	public void run() {
		logger.info("MediaProcessorRunnerManager(): Thread started: [" +
			Thread.currentThread().getName() + "]");

		while (true) {
			try {
				Runnable work;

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

			} catch (InterruptedException ie) {
				logger.info(ie.getMessage());
				ie.printStackTrace();
			}
		}
	}

    public String getQueueFileDir() {
        return queueFileDir;
    }

    public void setQueueFileDir(String queueFileDir) {
        this.queueFileDir = queueFileDir;
    }

    public int getItemCountInQueue() {
        int size;
        synchronized (queue) {
            size = queue.size();
        }
        return size;
    }

    public List<Map<String, String>> getItemsInQueue() {
        List<Map<String, String>> toReturn = new ArrayList<Map<String, String>>();
        Object[] arr = queue.getList().toArray();
        for (int i = 0; i < arr.length; i++) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("fileName", ((MediaProcessorRunner) arr[i]).getFileName());
            map.put("batchId", ((MediaProcessorRunner) arr[i]).getBatchId());
            toReturn.add(map);
        }
        return toReturn;
    }

}
