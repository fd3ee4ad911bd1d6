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
 * username in others.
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

    List<InscribeMedia> getMediasByFileName(String batchId, String collectionId, String mediaFileName);

	/**
	 * nameList is a single String, not a list.
	 */
	List<InscribeMediaRecord> getMediasByFilenames(
        String batchId, String collectionId, String nameList, String fieldList);

    List<InscribeMedia> getMediasByBatch(String batchId, String collectionId);

    List<InscribeMediaRecord> getRecordsByBatch(String batchId,
                                                String collectionId, 
                                                String fieldList,
                                                String username);

    int getRecordCountByBatchId(String batchId, String collectionId);

	boolean saveMediaToEditor(
		String batchId, String collectionId, String mediaId, String username, boolean isMediaAutoEnabled,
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

    boolean deleteMediaBatch(String batchId, String collectionId, String username, String deleteTarget);

	boolean deleteMediaBatchElement(
		String batchId, String batchElementId, String collectionId, String username);

    boolean deleteMediaById(String collectionId, String mediaId, String username);

    String createMediaBatch(String collectionId, String username);

    /**
     * MediaProcessorRunner treats a non-positive media id in the result as failure.
     */
    Media addMediaFilesData(String batchId,
                            String collectionId,
                            ImageResFileList imageResFileList,
                            String username);

    /**
     * MediaProcessorRunner calls this only with non-empty JSON.
     */
    boolean addMetadata(String mediaId,
                        String collectionId, 
                        JSONObject toPost,
                        String username);

    JSONObject getMetadata(String mediaId, String collectionId);

	boolean changeBatchName(
		String newBatchName, String collectionId, String batchId, String username);

    LinkedHashMap<String, String> getFieldList(String collectionId);

    JSONObject getRecordById(String collectionId,
                             String recordId);

    boolean deleteRecordById(String collectionId,
                             String recordId,
                             String username);

	String getCollectionName(String collectionId);

	int getMediaResultCountByBatchId(String batchId, String collectionId);

	String getAllowedFileExtensions(String userName);

	List<FileImportStatus> getImportStatusByFilenames(String batchId, String nameList);

    String getDataImportLog(String collectionId, String batchId);

    boolean checkDataImportLogExists(String collectionId, String batchId);
}
