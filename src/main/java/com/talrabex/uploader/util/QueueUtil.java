package com.talrabex.uploader.util;

import com.talrabex.uploader.processor.MediaProcessorRunner;
import com.talrabex.uploader.processor.queue.PersistentQueue;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * This class contains utility routines for content queue processing.
 */
public class QueueUtil
{

	protected static final Log logger = LogFactory.getLog(QueueUtil.class);
	/**
	 * A single shared monitor for the whole class. getLock() hands out this same object so that
	 * callers can serialize their queue work with queue creation.
	 */
	protected static Object lock = new Object();
	
	
	/**
	 * Create a new queue to hold MediaProcessorRunner objects.
	 * @param queueFilePath The file path where the queue should be created. 
	 * @return The PersistentQueue that gets created, or null if it could not be initialized.
	 */
	public static PersistentQueue<MediaProcessorRunner> createNewQueue(String queueFilePath)
	{
		// Only one queue can be created at a time, across all threads. The add and remove helpers
		// below do not take this lock themselves.
		synchronized(getLock())
		{
			try
			{
				PersistentQueue<MediaProcessorRunner> q = new PersistentQueue<MediaProcessorRunner>(queueFilePath);
				return q;
			}
			catch(IOException e)
			{
				logger.error("Error initializing queue: File Path: " + queueFilePath + " " + e.toString());
				// Callers must check for null, since an IOException during setup is logged and not
				// rethrown.
				return null;
			}
	  }
	}
	
	/**
	 * Adds a MediaProcessorRunner to a queue object.  
	 * @param queue The PersistentQueue to which the MediaProcessor should be added.
	 * @param r The MediaProcessorRunner to be added to the queue. 
	 */
	public static boolean addItemToQueue(PersistentQueue<MediaProcessorRunner> queue, MediaProcessorRunner r)
	{
		boolean isAddSuccess = false;
		try
		{
		  queue.add(r);
		  // This is reached only if add returns normally. On IOException the method returns false
		  // and logs nothing at info level.
		  isAddSuccess = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		if(isAddSuccess)
		{
		logger.info(" Added ["+ r.getFileName() + "] to queue. Current size of queue: "+ queue.size() 
			     + " Thread: [" + Thread.currentThread().getName()+ "]");
		}
		return isAddSuccess;
	}
	
	/**
   * Remove an item from a PersistentQueue.
   * @param queue The PersistentQueue from which to pull the item.
   * @return The MediaProcessorRunner taken from the queue.
   */
	public static MediaProcessorRunner getItemFromQueue(PersistentQueue<MediaProcessorRunner> queue)
	{
	    // If remove throws an IOException, the method returns null.
	    MediaProcessorRunner r = null;
		try
		{
	        r = queue.remove();  
	        logger.debug(" Removed ["+ r.getFileName() + "] from queue. Current size of queue: "+ queue.size() 
           		     + " Thread: [" + Thread.currentThread().getName()+ "]");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	    return r;
	}
	
    
	/**
	 *  Returns a static lock for synchronizing queue operations. 
	 */
  public static Object getLock()
  {
      return lock;
  }
	
}
