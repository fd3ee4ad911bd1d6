/*
 * Runs media processing for uploads through a file-backed queue of MediaProcessorRunner items, a
 * fixed pool of MediaProcessorThread workers that take items from it, and an LRU cache of per-file
 * results. At startup it creates the queue, moves an unreadable queue file aside under a ".bad-"
 * name, and clears leftover staged files only when the queue is empty and no preserved file
 * exists. Callers enqueue runners through addItemToQueue, which may also enqueue a second runner
 * for a PDF's first page or a video's first frame. Workers and runners report back through update,
 * which stores records under "batchId:filename" keys for getStatus to read.
 */
package com.talrabex.uploader.processor;

import com.talrabex.insight.client.media.MediaFileMetadata;
import com.talrabex.uploader.processor.queue.PersistentQueue;
import com.talrabex.uploader.service.MediaBatchService;
import com.talrabex.uploader.util.QueueUtil;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.insight.core.domain.cache.LRUCache;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;
import com.lunaimaging.util.lasdocbuilder.processors.PDFProcessor;
import com.lunaimaging.util.lasdocbuilder.processors.VideoProcessor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MediaProcessorRunnerManager implements Observer {

    /**
     * Shared with every worker thread; it stays null until initialize runs, so queue methods fail
     * before then.
     */
    protected PersistentQueue<MediaProcessorRunner> queue;
    protected final Log logger = LogFactory.getLog(getClass());
    
	@Value("${mediaProcessorRunnerManager.queueFileDir}")
	protected String queueFileDir;
    /**
     * Also names the entry skipped during cleanup and is the prefix of preserved ".bad-" copies.
     */
    protected String queueFileName = "itemQueue";
     
    @Value("${uploader.baseMediaDir}")
	protected String baseMediaDir;

    /**
     * Sized one larger than the worker count; initialize submits only totalProcessorThreads tasks
     * to it.
     */
    private ExecutorService threadPool = null;
    
    @Value("${mediaProcessorRunnerManager.totalProcessorThreads:1}")
    private int totalProcessorThreads;

    private int taskRunningCounter = 0;
    
    /**
     * Read only by initializeStatusCache, so changing it after startup has no effect until the
     * cache is rebuilt.
     */
    @Value("${mediaProcessorRunnerManager.cacheMaxSize:5000}")
    protected int cacheMaxSize;
        
    //key         -- "batchID:filename" or composite key of batch and filename
    //InscribeMediaRecord  -- info on mediaRecord when processed
    protected LRUCache statusCache = new LRUCache();
    
    @Autowired
    private MediaBatchService mediaBatchService;

    /**
     * Joins the staging directory path and the file name in batch element keys; cache keys use the
     * same character written as a literal.
     */
    public static final String SEP = ":";

    /**
     * Replaces the default-constructed cache with one bounded by cacheMaxSize, discarding any
     * entries already stored.
     */
    public void initializeStatusCache() {
        logger.debug("Creating status cache");
        statusCache = new LRUCache(cacheMaxSize);
    }

    /**
     * The steps run in order: cache, queue recovery, optional cleanup, then workers, so threads
     * never start on a null queue.
     */
    @PostConstruct
    public void initialize() {
        initializeStatusCache();
        queue = QueueUtil.createNewQueue(queueFileDir + "/" + queueFileName);
        // A null queue means the queue file could not be read; its staged files may still be
        // needed, so cleanup is skipped.
        boolean skipCleanup = queue == null;
        if (skipCleanup) {
            logger.warn("Skipping base media directory cleanup because the queue could not be initialized; staged files may belong to unreadable entries.");
            File f=new File(queueFileDir+"/"+queueFileName);
            if (f.exists()) {
                // The copy is named queueFileName plus ".bad-" plus a timestamp to the second, so
                // later starts can find it by prefix.
                File badQueue = new File(f.getParentFile(), queueFileName + ".bad-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
                // If a copy with the same timestamp already exists or the rename fails, startup
                // stops rather than overwrite or reuse the unreadable file.
                if (badQueue.exists() || !f.renameTo(badQueue)) {
                    logger.error("Unable to rename unreadable queue file " + f + " to " + badQueue + "; leaving it in place.");
                    throw new IllegalStateException("Unable to preserve unreadable queue file: " + f);
                }
                logger.error("Unreadable queue file moved to " + badQueue);
            }
            // Retried after the move, so a file that is still unreadable or a directory that
            // cannot be written fails startup.
            queue = QueueUtil.createNewQueue(queueFileDir+"/"+queueFileName);
            if (queue == null) {
                logger.error("Unable to recreate queue file: " + queueFileDir+"/"+queueFileName);
                throw new IllegalStateException("Unable to recreate queue file: " + queueFileDir+"/"+queueFileName);
            }
        }
        // Any preserved copy, from this start or an earlier one, blocks cleanup; listFiles returns
        // null when the directory cannot be listed.
        File[] badQueues = new File(queueFileDir).listFiles((dir, name) -> name.startsWith(queueFileName + ".bad-"));
        if (badQueues != null && badQueues.length > 0) {
            skipCleanup = true;
            logger.warn("Skipping base media directory cleanup until preserved queue files are resolved: " + Arrays.toString(badQueues));
        }
        /*
         * When shutting down, the queue should have been clear,
         * but there might be some leftover files from a crash
         * or something. Delete them at startup.
         * 
         */
        if (!skipCleanup && queue.isEmpty())
        {
        	// Directories are emptied but kept, and plain files are deleted; a failed clean is
        	// logged, while a failed delete is ignored.
        	File[] subDir = new File(baseMediaDir).listFiles();
        	List<String> dirToSkip = Arrays.asList("Data", queueFileName);
 
         		if (subDir !=null){
	        	 for (int i=0;i< subDir.length;i++)
	        	 {
	        		 // Skips "Data", the queue file's name and any preserved queue copy in case
	        		 // they live in the base media directory.
	        		 if (!dirToSkip.contains(subDir[i].getName().toString()) && !subDir[i].getName().startsWith(queueFileName + ".bad-"))
	        		 {
	        			 if ( subDir[i].isDirectory()) {
	        				 try {
	        					 FileUtils.cleanDirectory(subDir[i]);
	        				 } catch (IOException e) {
	        					 logger.error("Unable to clean directory: " + subDir[i], e);
	        				 }
	        			 } else {     			 	        			
	        				 subDir[i].delete();
	        			 }
	        			 
	        		 }
	        	 }
         		}
         		
        }
        
        logger.debug("Queue size before start(): " + queue.size()  + " Thread: ["+ Thread.currentThread().getName() +"]");
     // task runner threads
        logger.debug("Active count before: " + Thread.activeCount()  + " Thread: ["+ Thread.currentThread().getName() +"]");
    	// Each worker gets the same queue and registers this manager as its observer, so its
    	// reports reach update.
    	threadPool = Executors.newFixedThreadPool(totalProcessorThreads + 1);
    	for (int i = 0; i < totalProcessorThreads; i++) {
    		MediaProcessorThread t = new MediaProcessorThread(queue);
    		t.addObserver(this);
    		threadPool.execute(t);
    	}
        logger.debug("Active count after: " + Thread.activeCount() + " Thread: ["+ Thread.currentThread().getName() +"]");
 
    }

    
    /**
     * Stops the processor threads when the context closes. Items still queued stay in the queue
     * file and are processed after the next start.
     */
    @PreDestroy
    public void shutdown() {
        // Interrupts running workers without waiting for them to finish.
        threadPool.shutdownNow();
    }

    /**
     * A null runner is ignored. Any PDF page or video frame is extracted here, on the caller's
     * thread, before either runner is queued; the primary is then added ahead of its secondary.
     */
    public void addItemToQueue(MediaProcessorRunner r) throws IOException, InterruptedException
    {
        if (r == null)
        {
        	return;
        }
        MediaProcessorRunner secondaryProc = createSecondaryProcess(r);

    	r.addObserver(this);    	
    	
   		queue.add(r);
   		if (secondaryProc != null) {
   			secondaryProc.addObserver(this);
   			queue.add(secondaryProc);
   		}
    }

    /**
     * Works on an array copy of the queue list, building one map per item with "fileName" and
     * "batchId".
     */
    public List<Map<String, String>> getItemsInQueue () {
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

    @Override
    public void update(Observable observable, Object arg) {
        // Only HashMap notifications are handled; they must carry "batchId", "filename" and an
        // InscribeMediaRecord under "record", or the casts fail.
        if(arg != null && arg instanceof HashMap)
        {
        	HashMap<String, Object> m = (HashMap<String, Object>) arg;

        	addStatus((String) m.get("batchId"), (String) m.get("filename"), (InscribeMediaRecord)m.get("record"));
        }

    }
    
    /**
     * A null or empty filename yields null without a lookup; a null batchId still builds the key
     * "null:filename".
     */
    public InscribeMediaRecord getStatus(String batchId, String filename) {
        return (filename == null || filename.isEmpty() ? null : (InscribeMediaRecord)statusCache.get(batchId + ":" + filename));
    }

    /**
     * Returns null for a null or empty list but an empty list when none of the names has a cached
     * record.
     */
    public List<InscribeMediaRecord> getStatus(String batchId, List<String> filenames) {
        // filenames without a cached status are skipped
        if (filenames == null || filenames.size() == 0) {
            return null;
        }
        List<InscribeMediaRecord> toReturn = new ArrayList<InscribeMediaRecord>();
        for (String fn : filenames) {
            InscribeMediaRecord imr = getStatus(batchId, fn);
            if (imr != null) {
                toReturn.add(imr);
            }
        }
        return toReturn;
    }

    /**
     * Rejects a missing filename or record with false; a second record for the same key replaces
     * the first.
     */
    public boolean addStatus(String batchId, String filename, InscribeMediaRecord imr) {
        if (filename == null || filename.isEmpty() || imr == null) {
            return false;
        }
        else
        {
        	statusCache.put(batchId + ":" + filename, imr);
        }

        return true;
    }
    
    /**
     * Builds the key the same way as addStatus, so the same batchId and filename must be passed.
     */
    public void removeStatus(String batchId, String filename) {
    	statusCache.remove(batchId + ":" + filename);
    }

    /**
     * Returns a copy of r aimed at an extracted image, or null when r already has a source media
     * id, the file is neither PDF nor video, or extraction fails.
     */
    private MediaProcessorRunner createSecondaryProcess(MediaProcessorRunner r) {
    	//make secondary process for the extracted first page of a pdf or first frame of a video
    	MediaProcessorRunner proc = null;
    	//if source was already extracted, do not create secondary process
    	if (r.srcMediaId != null) {
    		return proc;
    	}
    	File f = r.getFileInQueue();
    	// Metadata is read for every file, though its media type is checked only when the
    	// extension is not pdf.
    	MediaFileMetadata metadata = new MediaFileMetadata(f.getPath());
    	metadata.getMetadata();
       	//to be created for pdf file type
    	if (FilenameUtils.isExtension(f.getName().toLowerCase(), "pdf")) {
    		proc = new MediaProcessorRunner(r);
    		File parentDir = f.getParentFile();
    		try {
    			if (PDFProcessor.extractPage(f, 0, parentDir)) {
    				// The page is written beside the PDF under its base name, so "report.pdf"
    				// yields "report.jpg".
    				String pdfPageFilename = FilenameUtils.getBaseName(f.getName()) + ".jpg";
    				proc.setFileName(pdfPageFilename);
    				proc.setFileInQueue(new File(parentDir, pdfPageFilename));
    				//configure other parts for extracted pdf page; mapping is turned off for it
    				proc.setMappingRecordId(null);
    				proc.setAutoLinkField(null);
    				// Only the PDF page gets this reference image option; the video frame keeps
    				// the one copied from r.
    				proc.setReferenceImageOption(MediaProcessorRunner.REFERENCE_IMAGE_OPTION_MISC_IN_BATCH);
					// Registers the extracted image with the batch, keyed by absolute directory
					// path plus SEP plus file name.
					MediaBatchElement thisBatchElement = new MediaBatchElement(parentDir.getAbsolutePath() + SEP + pdfPageFilename, pdfPageFilename);
					mediaBatchService.updateBatchElement(proc.getBatchId(), proc.getCollectionId(), thisBatchElement, proc.getUsername()); //add extracted pdf page to batch
    			} else {
    				// An extraction that reports failure leaves no secondary runner, and the PDF
    				// itself is still processed.
    				proc = null;
    			}
    		} catch (Exception e) {
    			logger.error("Extraction of pdf image failed", e);
    			proc = null;
    		}
    		
    	} else if (metadata.getMediaType() == 3) {
    		// media type 3: video
    		proc = new MediaProcessorRunner(r);
    		File parentDir = f.getParentFile();
    		boolean isFrameExtracted = false;
    		int startFrame = 0; 
    		try {
    			// Extracts frame 0 as a bmp; the code assumes it lands beside the video under the
    			// video's base name.
    			VideoProcessor.extractFrame(f, startFrame, "bmp");
    			isFrameExtracted = true;
    		} catch (Exception e) {
    			logger.error("Could not extract frame number: " + startFrame + " from File: " + f.getName(), e);
    		}
    		// Any extraction exception is logged and drops the secondary runner instead of failing
    		// addItemToQueue.
    		if (isFrameExtracted) {
       			String frameFilename = FilenameUtils.getBaseName(f.getName()) + ".bmp"; //extracted frame name matches base filename
    			proc.setFileName(frameFilename);
    			proc.setFileInQueue(new File(parentDir, frameFilename));
    			//mapping is turned off for the extracted frame, as for the pdf page
    			proc.setMappingRecordId(null);
    			proc.setAutoLinkField(null);
        		MediaBatchElement thisBatchElement = new MediaBatchElement(parentDir.getAbsolutePath() + SEP + frameFilename, frameFilename);
        		mediaBatchService.updateBatchElement(proc.getBatchId(), proc.getCollectionId(), thisBatchElement, proc.getUsername()); //object level batchElement tracking

    		} else {
    			proc = null;
    		}
    	}
    	return proc;
    }
    // --- getters and setter here ---
    
 
	public String getQueueFileDir() {
		return queueFileDir;
	}

	public void setQueueFileDir(String queueFileDir) {
		this.queueFileDir = queueFileDir;
	}
	
	/**
	 * Reports zero for an empty queue and otherwise the queue's size.
	 */
	public int getItemCountInQueue(){

		if(queue.isEmpty()){
			return 0;
		}
		else{
		return queue.size();
		}
	}

	public void setCacheMaxSize(int cacheMaxSize) {
		this.cacheMaxSize = cacheMaxSize;
	}

	public void setTotalProcessorThreads(int totalProcessorThreads) {
		this.totalProcessorThreads = totalProcessorThreads;
	}

	public String getBaseMediaDir() {
		return baseMediaDir;
	}

	public void setBaseMediaDir(String baseMediaDir) {
		this.baseMediaDir = baseMediaDir;
	}

	/**
	 * Setter injection replaces whatever field injection set, so tests can supply their own batch
	 * service.
	 */
	@Autowired
	public void setMediaBatchService(MediaBatchService mediaBatchService) {
		this.mediaBatchService = mediaBatchService;
	}
}
