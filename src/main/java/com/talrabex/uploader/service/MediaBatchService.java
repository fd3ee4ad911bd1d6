package com.talrabex.uploader.service;

import com.lunaimaging.inscribe.domain.FileImportStatus;
import com.lunaimaging.inscribe.domain.Media;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.inscribe.domain.jaxb.ImageResFileList;
import com.lunaimaging.orion.editor.domain.InscribeMedia;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import java.util.LinkedHashMap;
import java.util.List;

import net.sf.json.JSONObject;

/**
 * Batch, media and record operations. Callers identify users by userId in some methods and
 * username in others. The collection appears as collectionId or collName.
 */
public interface MediaBatchService {

    List<MediaBatch> getMediaBatches(String collectionId, String userId);

	MediaBatch updateMediaBatch(MediaBatch mediaBatch, String collectionId, String username);

	/**
	 * MediaProcessorRunner calls this after each status change of an element, so one element may
	 * be saved twice per file.
	 */
	MediaBatch updateBatchElement(
		String batchId, String collectionId, MediaBatchElement batchElement, String username);

    MediaBatch getMediaBatchById(String batchId, String collectionId, String userId);

    List<InscribeMedia> getMediasByFileName(String fileName, String collectionId, String userId);

	/**
	 * fileNames is a single String, not a list.
	 */
	List<InscribeMediaRecord> getMediasByFilenames(
        String fileNames, String collectionId, String batchId, String userId);

    List<InscribeMedia> getMediasByBatch(String batchId, String userId);

    List<InscribeMediaRecord> getRecordsByBatch(String batchId,
                                                String collectionId, 
                                                String mappingField,
                                                String userId);

    int getRecordCountByBatchId(String batchId, String collectionId);

	/**
	 * MediaProcessorRunner passes isMediaAutoEnabled as ignorePermissions.
	 */
	boolean saveMediaToEditor(
		String batchId, String collName, String mediaId, String userName, boolean ignorePermissions,
		int referenceImageOption);

	/**
	 * Asks the Editor to analyse the media with the given options (label, text or landmark
	 * detection). False when the request failed.
	 */
	boolean doImageAnalysis(
		String collectionId, String batchId, String mediaId, List<String> options, String username);

	/**
	 * Saves the element with its final status and returns the records of its media with the
	 * values of the given display fields.
	 */
	List<InscribeMediaRecord> finalizeBatchElement(String batchId, String collectionId,
		MediaBatchElement batchElement, String username, String displayFieldList);

    boolean deleteMediaBatch(String batchId, String collectionId, String userId, String username);

	boolean deleteMediaBatchElement(
		String batchId, String collectionId, String elementId, String username);

    boolean deleteMediaById(String mediaId, String collectionId, String userName);

    String createMediaBatch(String newMediaBatchName, String userId);

    /**
     * MediaProcessorRunner passes the username as userId. A non-positive media id in the result is
     * treated there as failure.
     */
    Media addMediaFilesData(String batchId,
                            String collectionId,
                            ImageResFileList imageResFileList,
                            String userId);

    /**
     * MediaProcessorRunner passes the username as userId and calls this only with non-empty JSON.
     */
    boolean addMetadata(String mediaId,
                        String collectionId, 
                        JSONObject toPost,
                        String userId);

    JSONObject getMetadata(String mediaId, String userId);

	boolean changeBatchName(
		String batchId, String userId, String newBatchName, String collectionId);

    LinkedHashMap<String, String> getFieldList(String collectionId);

    JSONObject getRecordById(String recordId,
                             String collectionId);

    boolean deleteRecordById(String recordId,
                             String collectionId,
                             String userName);

	String getCollectionName(String collectionId);

	int getMediaResultCountByBatchId(String batchId, String collectionId);

	String getAllowedFileExtensions(String userName);

	List<FileImportStatus> getImportStatusByFilenames(String fileNames, String collectionId);

    String getDataImportLog(String batchId, String collectionId);

    boolean checkDataImportLogExists(String batchId, String collectionId);
}
