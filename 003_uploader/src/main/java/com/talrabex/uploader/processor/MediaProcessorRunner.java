package com.talrabex.uploader.processor;

import com.talrabex.insight.server.SimpleDate;
import com.talrabex.uploader.service.ClientFileUploadService;
import com.talrabex.uploader.service.MediaBatchService;
import com.talrabex.uploader.service.MediaProcessorService;
import com.talrabex.uploader.util.MediaBatchUtil;
import com.lunaimaging.inscribe.domain.ImageResFile;
import com.lunaimaging.inscribe.domain.Media;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.inscribe.domain.jaxb.ImageResFileList;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Processes one queued upload file. Names ending in .csv, .xls, .xml or .mrc go to data upload.
 * Any other file is treated as media: derivatives are generated, uploaded, recorded on its batch
 * element, then mapped or auto-linked. MediaProcessorRunnerManager holds instances in a
 * PersistentQueue.
 */
public class MediaProcessorRunner implements Runnable, Serializable {

	private static final long serialVersionUID = -6112046596677302347L;

	protected final Log logger = LogFactory.getLog(getClass());

	protected String batchId = null;
	protected String collectionId = null;
	protected File fileInQueue = null;
    protected String tempDirPath = null;
    /**
     * Set only by the mapping-record init. When it is non-blank, run() maps the new media to this
     * record instead of auto-linking.
     */
    protected String mappingRecordId = null;
    /**
     * Stays 0 when the mapping-record init is used. It is passed unchanged to
     * requestSingleMediaLinking.
     */
    protected int autoLinkOption = 0;
    protected String autoLinkField = "";
    protected boolean isUploadSource = false;
    protected boolean isRecordAutoEnabled = false;
    protected boolean isMediaAutoEnabled = false;
    protected String username = null;
    protected String userId = null;

    private static final String SEP = System.getProperty("file.separator");

    public static final int LINKING_OPTION_UNLINKED_MEDIA = 1;
	public static final int LINKING_OPTION_ANY_MEDIA = 2;
	public static final int LINKING_OPTION_BATCH_MEDIA = 3;

	/**
	 * Init for the auto-linking path. It leaves mappingRecordId null, so run() never takes the
	 * explicit-mapping branch.
	 */
	public void init(String batchId,
                     String collectionId,
                     File fileInQueue,
                     String tempDirPath,
                     boolean isUploadSource,
                     int autoLinkOption,
                     String autoLinkField,
                     boolean isRecordAutoEnabled,
                     boolean isMediaAutoEnabled,
                     String username,
                     String userId) {
		this.batchId = batchId;
        this.collectionId = collectionId;
        this.fileInQueue = fileInQueue;
        this.tempDirPath = tempDirPath;
        this.isUploadSource = isUploadSource;
        this.autoLinkOption = autoLinkOption;
        this.autoLinkField = autoLinkField;
        this.isRecordAutoEnabled = isRecordAutoEnabled;
        this.isMediaAutoEnabled = isMediaAutoEnabled;
        this.username = username;
        this.userId = userId;
	}

    /**
     * Init for the explicit-mapping path. autoLinkOption stays 0 and autoLinkField stays "".
     */
    public void init(String batchId,
                     String collectionId,
                     File fileInQueue,
                     String tempDirPath,
                     String mappingRecordId,
                     boolean isUploadSource,
                     boolean isRecordAutoEnabled,
                     boolean isMediaAutoEnabled,
                     String username,
                     String userId) {
		this.batchId = batchId;
        this.collectionId = collectionId;
        this.fileInQueue = fileInQueue;
        this.tempDirPath = tempDirPath;
        this.mappingRecordId = mappingRecordId;
        this.isUploadSource = isUploadSource;
        this.isRecordAutoEnabled = isRecordAutoEnabled;
        this.isMediaAutoEnabled = isMediaAutoEnabled;
        this.username = username;
        this.userId = userId;
	}

    public void run() {

        List<File> dataFileList = new ArrayList<File>();

        ClassPathXmlApplicationContext ctx =
	        new ClassPathXmlApplicationContext("uploader-task.xml");

		MediaProcessorService mediaProcessorService =
			(MediaProcessorService) ctx.getBean("mediaProcessorService");

		MediaBatchService mediaBatchService =
			(MediaBatchService) ctx.getBean("mediaBatchService");

        ClientFileUploadService clientFileUploadService =
            (ClientFileUploadService) ctx.getBean("clientFileUploadService");

        try {
	        // Loaded first because the media branch looks up this file's element in it by name.
	        MediaBatch mediaBatch =
	            mediaBatchService.getMediaBatchById(batchId, collectionId, userId);

			// Turns true only when media creation returns a positive id. It gates the element
			// update, editor save, metadata and linking steps.
			boolean isMediaBatchChanged = false;
            String currentMediaId = null;
			MediaBatchElement thisBatchElement = null;

            // if processing data, send it immediately
            if (fileInQueue.getName().toLowerCase().endsWith(".csv") ||
                fileInQueue.getName().toLowerCase().endsWith(".xls") ||
                fileInQueue.getName().toLowerCase().endsWith(".xml") ||
                fileInQueue.getName().toLowerCase().endsWith(".mrc")) {
                // The extension check is case-insensitive. The list always holds just this one
                // file.
                dataFileList.add(fileInQueue);

                // handle data upload
                int recordCount =
		            clientFileUploadService
			            .doDataUpload(dataFileList, collectionId, batchId, username,
				                                 isRecordAutoEnabled);

                logger.info("Number of records processed: " + recordCount);

            } else {

                // handle image upload
				thisBatchElement =
					MediaBatchUtil.getBatchElementByName(fileInQueue.getName(), mediaBatch);

				logger.info("Processing [" + fileInQueue.getName() + "] - Thread: [" +
		                    Thread.currentThread().getName() + "]");

                // Elements are matched by file name. A file whose name is not in the batch is
                // rejected before any processing.
                if (thisBatchElement == null) {
                    throw new Exception("file not in media batch");
                }

                // FIRST get all the MediaFile results
                // Process the file and retrieve the result object
                Map<String, Object> processResult =
                    mediaProcessorService.processFile(fileInQueue, batchId, isUploadSource, collectionId);

                // processFile returns its results under the keys "imageFiles" and
                // "uploadResponseJson". Both casts are unchecked, and either value may be null.
                List<ImageResFile> imageResFiles =
                    (List<ImageResFile>) processResult.get("imageFiles");

                JSONObject uploadResponseJson =
                    (JSONObject) processResult.get("uploadResponseJson");

                // A null or empty derivative list ends in the exception below. The queued file is
                // then not deleted.
                if (imageResFiles != null && imageResFiles.size() > 0) {
                    logger.info("Processed [" + fileInQueue.getName() + "] - Thread: [" +
                                Thread.currentThread().getName() + "]");

                    // FIRST delete the temp file
                    fileInQueue.delete();

                    logger.info("Deleted [" + fileInQueue.getName() + "] from temp directory.");

                    // SECOND, setup the ImageResFileList
                    ImageResFileList imageResFileList = new ImageResFileList(imageResFiles);

                    // THIRD perform the upload and delete each of the files from the temp directory ONLY IF
                    // the upload was successful.
                    boolean doMediaUploadSuccess =
                        clientFileUploadService
                            .doMediaUpload(imageResFileList, collectionId, batchId, username);

                    // Only the first derivative's name is logged.
                    logger.info("Uploaded [" + imageResFiles.get(0).getResFileName() + "] to server: " + doMediaUploadSuccess);

                    // Derivatives are deleted only after a successful upload. On failure they stay
                    // at their getSpsUrl paths, and media creation below still runs.
                    if (doMediaUploadSuccess) {
                        for (ImageResFile irf : imageResFiles) {
                            // getSpsUrl is treated as a local file path here.
                            File f = new File(irf.getSpsUrl());
                            f.delete();
                            logger.info("Deleted [" + f.getName() + "] from: " + f.getPath());
                        }
                    }

                    // FOURTH, create the media objects
                    Media media =
                        mediaBatchService
                            .addMediaFilesData(batchId, collectionId, imageResFileList, username);

                    // A null media or an id of 0 or less counts as a failure.
                    if (media != null && media.getMediaId() > 0) {

                        currentMediaId = String.valueOf(media.getMediaId());

						// update batch status in this concurrent session
						thisBatchElement.setElementStatus(1);
						thisBatchElement.setProcessedTime(new SimpleDate());
						thisBatchElement.setMedia(media);
						isMediaBatchChanged = true;

                    } else {
						// This status is set only on the in-memory element. isMediaBatchChanged
						// stays false, so nothing below writes it to the database.
						thisBatchElement.setElementStatus(2);
                    }

                    if (isMediaBatchChanged) {
						// update batch status in database
						mediaBatchService.updateBatchElement(
							batchId, collectionId, thisBatchElement, username);

                        // fifth, save to the editor
                        boolean saveMediaToEditorSuccess =
                            mediaBatchService
	                            .saveMediaToEditor(batchId, collectionId, currentMediaId,
		                                               username, isMediaAutoEnabled);

                        // The editor-save result is only logged. Metadata and linking still run
                        // when it is false.
                        logger.info("Saved Media To Editor: [" + saveMediaToEditorSuccess + "]" + " batchId:" + batchId +
                                " collectionid:" + collectionId +
                                " currentMediaId:" + currentMediaId);

                        // sixth, add any metadata
                        if (uploadResponseJson != null && !uploadResponseJson.isEmpty()) {
                            // Posted only when the response JSON has entries. The result of
                            // addMetadata is not checked.
                            mediaBatchService
                                .addMetadata(currentMediaId, collectionId, uploadResponseJson, username);
                        }

                        Map<String, String> recordToMediaMappings = new HashMap<String, String>();

						// isNotBlank also rejects null. A non-blank id maps this media to exactly
						// that one record.
						if (currentMediaId != null &&
                            mappingRecordId != null &&
                            StringUtils.isNotBlank(mappingRecordId)) {
                            recordToMediaMappings.put(mappingRecordId, currentMediaId);
                            clientFileUploadService
		                        .requestSaveMediaMappings(recordToMediaMappings, collectionId, batchId, username);

                            // otherwise, attempt automatic linking of this file
                        } else if ((mappingRecordId == null || !mappingRecordId.equalsIgnoreCase("undefined")) &&
	                               !collectionId.equals("DEFAULT~0~0")) {
                            // Auto-linking is skipped for collection "DEFAULT~0~0". It matches on
                            // the queued file's name using autoLinkOption and autoLinkField.
                            int numOfLinks =
                                clientFileUploadService
	                                .requestSingleMediaLinking(fileInQueue.getName(), collectionId, autoLinkOption,
		                                                           autoLinkField, batchId, username);

                            logger.info("Number of links created: " + numOfLinks + " changing status to LINKING_ATTEMPTED");

							// The element is saved a second time with status 4, which the log
							// calls LINKING_ATTEMPTED. This happens whatever numOfLinks is,
							// including 0.
							thisBatchElement.setElementStatus(4);
							mediaBatchService.updateBatchElement(batchId, collectionId, thisBatchElement, username);
                        }
                    }
                } else {
                    // Reached when processing yields no derivatives. The queued file is left on
                    // disk.
                    String msg = "Error in processing media. Derivative files not generated! File=" +
                                 fileInQueue.getAbsolutePath();
                    logger.error(msg);
                    throw new Exception(msg);
                }
            }

        } catch (Exception e) {
            // Exceptions from the try block are logged and not rethrown, so the manager's loop
            // goes on to the next item.
            logger.error("Error in MediaProcessorRunner.run()");
            e.printStackTrace();
        }
    }

	/**
	 * Throws NullPointerException if called before init.
	 */
	public String getFileName() {
		return fileInQueue.getName();
	}

	public String getBatchId() {
		return batchId;
	}

    public String getUsername() {
        return username;
    }
}
