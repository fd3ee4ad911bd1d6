/*
 * Forwards media batch, media, record, metadata and collection-field calls to an UploaderClient
 * and hands back its results, mostly unchanged. The only shared state is the client and the two
 * directory strings. setUploaderClient must be called before any other method. setBaseMediaDir
 * derives tempLogDir and creates that directory, and getDataImportLog later reads it. Each
 * ticketed method makes two client requests in a fixed order: the key lookup, then the operation.
 * Only getMetadata and getRecordById reshape a result, by parsing the client's string into a
 * JSONObject.
 */
package com.talrabex.uploader.service;

import com.talrabex.uploader.client.UploaderClient;
import com.lunaimaging.inscribe.domain.FileImportStatus;
import com.lunaimaging.inscribe.domain.Media;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.inscribe.domain.jaxb.ImageResFileList;
import com.lunaimaging.inscribe.service.UploaderSecurityService;
import com.lunaimaging.orion.editor.domain.InscribeMedia;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

import net.sf.json.JSONObject;

/**
 * Every call goes to UploaderClient. Write operations first fetch the user's private key and build
 * a ticket from it; read operations send no ticket.
 */
public class MediaBatchServiceImpl implements MediaBatchService, Serializable {


	/**
	 * Keep this value fixed so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -3655252369135383444L;
	/**
	 * Read only by setBaseMediaDir, which derives tempLogDir from it.
	 */
	String baseMediaDir;
	/**
	 * Null until setBaseMediaDir runs; afterwards it is always the base followed by "/Data/logs/".
	 */
	String tempLogDir;
	/**
	 * Every method dereferences this, so any call made before setUploaderClient throws a
	 * NullPointerException.
	 */
	UploaderClient uploaderClient;
	
	/**
	 * The user id is sent as a plain argument with no ticket, and the client's list is returned as
	 * is.
	 */
	public List<MediaBatch> getMediaBatches(String collectionId, String userId) {
		List<MediaBatch> mbs = uploaderClient.requestGetMediaBatches(collectionId, userId);
		
		return mbs;
	
	}

	/**
	 * Same as getMediaBatches, narrowed to one batch id.
	 */
	public MediaBatch getMediaBatchById(String mediaBatchId, String collectionId, String userId) {
		MediaBatch mb = uploaderClient.requestGetMediaBatchById(mediaBatchId, collectionId, userId);
		
		return mb;
	}

	public List<InscribeMedia> getMediasByBatch(String mediaBatchId, String collectionId) {

		// The client takes collectionId first, which is the reverse of this method's parameter
		// order.
		List<InscribeMedia> medias = uploaderClient.requestGetMediasByBatch(collectionId, mediaBatchId);

		return medias;
		
	}

	public List<InscribeMedia> getMediasByFileName(String mediaBatchId, String collectionId, String mediaFileName) {

		// Same reversed order as above, with the file name added to narrow the lookup.
		List<InscribeMedia> medias = uploaderClient.requestGetMediasByBatch(collectionId, mediaBatchId, mediaFileName);
		
		return medias;
	}

	/**
	 * The collection id goes first here as well, and nameList and fieldList are passed as single
	 * strings with no splitting or checks.
	 */
	public List<InscribeMediaRecord> getMediasByFilenames(String mediaBatchId, String collectionId, String nameList, String fieldList) {
	
		List<InscribeMediaRecord> mediaRecords = uploaderClient.requestGetMediasByFilenames(collectionId, mediaBatchId, nameList, fieldList);
		
		return mediaRecords;
	}

	public List<InscribeMediaRecord> getRecordsByBatch(String mediaBatchId, String collectionId, String fieldList, String username) {
		
		// Each call costs two requests: the key lookup, then the ticketed call. A new ticket is
		// built every time and nothing is cached on this instance.
		String privateKey = uploaderClient.requestGetPrivateKey(username);
		// The third argument to generateTicket is null in every ticketed method of this class.
		String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);
		
		List<InscribeMediaRecord> records = uploaderClient.requestGetRecordsByBatch(collectionId, mediaBatchId, fieldList, ticket);

		return records;
		
	}


	public int getRecordCountByBatchId(String mediaBatchId, String collectionId) {
		
		// Unlike most calls here, the client takes the batch id before the collection id.
		int n = uploaderClient.requestGetRecordCountByBatchId(mediaBatchId, collectionId);
		
		return n;
	}

	/**
	 * The result is the MediaBatch returned by the client, not the element that was passed in.
	 */
	public MediaBatch updateBatchElement(String batchId, String collectionId, MediaBatchElement mediaBatchElement, String username) {
		
		String privateKey = uploaderClient.requestGetPrivateKey(username);
		String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);

		MediaBatch mb = uploaderClient.requestUpdateMediaBatchElement(batchId, collectionId, mediaBatchElement, ticket);
		
		return mb;
	}

	/**
	 * Returns the client's MediaBatch, so callers should use the return value rather than the
	 * object they sent.
	 */
	public MediaBatch updateMediaBatch(MediaBatch mediaBatch, String collectionId, String username) {
		
		String privateKey = uploaderClient.requestGetPrivateKey(username);
		String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);
				
		MediaBatch mb = uploaderClient.requestUpdateMediaBatch(mediaBatch, collectionId, ticket);
		
		return mb;
		
	}
	/**
	 * isMediaAutoEnabled and referenceImageOption are forwarded without any range check, and the
	 * ticket goes last.
	 */
	public boolean saveMediaToEditor(String mediaBatchId, String collectionId, String currentMediaId, String username, boolean isMediaAutoEnabled, int referenceImageOption) {
		
		String privateKey = uploaderClient.requestGetPrivateKey(username);
		String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);
		
		return uploaderClient.requestSaveMediaToEditor(mediaBatchId, collectionId, currentMediaId, isMediaAutoEnabled, referenceImageOption, ticket);
	}

	/**
	 * The options list is passed through as given, so an empty or null list reaches the client
	 * unchanged.
	 */
	public boolean doImageAnalysis(String collectionId, String mediaBatchId, String mediaId, List<String> options, String username) {
		
		String privateKey = uploaderClient.requestGetPrivateKey(username);
		String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);
		
		return uploaderClient.requestImageAnalysis(collectionId, mediaBatchId, mediaId, options, ticket);
	}

	/**
	 * Unlike updateBatchElement, this returns the resulting records, and fieldList selects which
	 * fields they carry.
	 */
	public List<InscribeMediaRecord> finalizeBatchElement(String batchId, String collectionId, MediaBatchElement mediaBatchElement, String username, String fieldList) {
		
		String privateKey = uploaderClient.requestGetPrivateKey(username);
		String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);
		
		return uploaderClient.requestFinalizeMediaBatchElement(batchId, collectionId, mediaBatchElement, fieldList, ticket);
	}

	public boolean deleteMediaById(String collectionId, String mediaId, String username) {
		
		String privateKey = uploaderClient.requestGetPrivateKey(username);
		String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);
		
		return uploaderClient.requestDeleteMediaById(collectionId, mediaId, ticket);
		
	}
	
	/**
	 * Returns the new batch id exactly as the client reports it.
	 */
	public String createMediaBatch(String collectionId, String username) {
		
		String privateKey = uploaderClient.requestGetPrivateKey(username);
		String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);
		
		String newMediaBatchId = uploaderClient.requestCreateMediaBatch(collectionId, ticket);
		
		return newMediaBatchId;
	}

	/**
	 * This is the only call here that places the ticket before another argument; deleteTarget
	 * follows it and is forwarded unread.
	 */
	public boolean deleteMediaBatch(String mediaBatchId, String collectionId,
			String username, String deleteTarget) {
		
		String privateKey = uploaderClient.requestGetPrivateKey(username);
		String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);
		
		return uploaderClient.requestDeleteMediaBatch(mediaBatchId, collectionId, ticket, deleteTarget);
	}

	/**
	 * The client takes the batch id, then the element id, then the collection id, which differs
	 * from the other delete calls.
	 */
	public boolean deleteMediaBatchElement(String mediaBatchId, String batchElementId, String lunaCollectionId, String username) {
		
		String privateKey = uploaderClient.requestGetPrivateKey(username);
		String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);

		return uploaderClient.requestDeleteMediaBatchElement(mediaBatchId, batchElementId, lunaCollectionId, ticket);
	}
	
	/**
	 * The client builds and returns the Media; the ImageResFileList is sent without being read
	 * here.
	 */
	public Media addMediaFilesData(String mediaBatchId, String collectionId,ImageResFileList imageResFileList, String username) {
	
		String privateKey = uploaderClient.requestGetPrivateKey(username);

		String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);
		Media media = uploaderClient.requestAddMediaFilesData(mediaBatchId, collectionId, imageResFileList, ticket);
		
		
		return media;
	}

	/**
	 * The JSON object is forwarded without being read or changed.
	 */
	public boolean addMetadata(String mediaId, String collectionId,JSONObject uploadResponseJson, String username) {

		String privateKey = uploaderClient.requestGetPrivateKey(username);
		String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);
		
		return uploaderClient.requestAddMetadata(mediaId, collectionId, uploadResponseJson, ticket);
	
	}

	public JSONObject getMetadata(String mediaId, String collectionId) {
		
		String jsonString = uploaderClient.requestGetMetadata(mediaId, collectionId);
		
		// The client's string is parsed into a JSONObject, so it must hold a JSON object.
		JSONObject toReturn = JSONObject.fromObject(jsonString);
		
		return toReturn;
	}

	/**
	 * The argument order is new name, collection id, batch id, and the client receives them in
	 * that same order.
	 */
	public boolean changeBatchName(String newBatchName, String collectionId,String batchId, String username) {
		
		String privateKey = uploaderClient.requestGetPrivateKey(username);
		String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);

		return uploaderClient.requestChangeBatchName(newBatchName, collectionId, batchId, ticket);
	}

	/**
	 * The result is parsed the same way as in getMetadata, but the collection id comes first here.
	 */
	public JSONObject getRecordById(String collectionId, String recordId) {
		
		String jsonString = uploaderClient.requestGetRecordById(collectionId, recordId);
		
		JSONObject toReturn = JSONObject.fromObject(jsonString);
		
		
		return toReturn;
	}

	/**
	 * Same ticket pattern as deleteMediaById, keyed by record id instead.
	 */
	public boolean deleteRecordById(String collectionId, String recordId,String username) {
		
		String privateKey = uploaderClient.requestGetPrivateKey(username);
		String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);
		
		return uploaderClient.requestDeleteRecordById(collectionId, recordId, ticket);
	}

	
	/**
	 * Like getRecordCountByBatchId, the batch id comes before the collection id, and no ticket is
	 * sent.
	 */
	public int getMediaResultCountByBatchId(String mediaBatchId, String collectionId) {
		return uploaderClient.requestGetMediaResultCountByBatchId(mediaBatchId, collectionId);
	}

	/**
	 * This must run before getDataImportLog, or tempLogDir stays null.
	 */
	public void setBaseMediaDir(String baseMediaDir) {
		// Each call replaces both fields and creates the directory, along with any missing
		// parents; a directory that already exists is left as it is.
		this.baseMediaDir = baseMediaDir;
		// For example, a base of "/srv/media" gives "/srv/media/Data/logs/". A base that ends in
		// "/" produces a doubled slash.
		tempLogDir = this.baseMediaDir + "/Data/logs/";
		
		//make a logs folder
		new File(tempLogDir).mkdirs();
	}

	/**
	 * Must run before any other method here, because every method goes through this client.
	 */
	public void setUploaderClient(UploaderClient uploaderClient) {
		this.uploaderClient = uploaderClient;
		
	}

	/**
	 * The LinkedHashMap keeps whatever order the client put the fields in.
	 */
	public LinkedHashMap<String, String> getFieldList(String collectionId) {
		LinkedHashMap<String, String> flds = uploaderClient.requestGetFieldList(collectionId);
		
		return flds;
	}
	
	public String getCollectionName(String collectionId) {
		
		return uploaderClient.requestGetCollectionName(collectionId);
	}
	
	/**
	 * The username is sent as a plain argument; no key lookup or ticket is involved.
	 */
	public String getAllowedFileExtensions(String username) {
		return uploaderClient.requestAllowedFileExtensions(username);
	}
	

	/**
	 * Only the batch id and name list go to the client; no collection id is involved.
	 */
	public List<FileImportStatus> getImportStatusByFilenames(String mediaBatchId, String nameList) {
		List<FileImportStatus> status = uploaderClient.requestFileImportStatus(mediaBatchId, nameList);
		
		return status;
	}
	
	public String getDataImportLog(String collectionId, String batchId) {
		
		// The client is given tempLogDir, the directory made by setBaseMediaDir, and its return
		// value is passed back as the log path.
		String dataImportLogPath = uploaderClient.requestDataImportLog(collectionId, batchId, tempLogDir);
		
		return dataImportLogPath;
	}
	
	/**
	 * Unlike getDataImportLog, this passes no directory, so it does not depend on setBaseMediaDir
	 * having run.
	 */
	public boolean checkDataImportLogExists(String collectionId, String batchId) {
		return uploaderClient.checkDataImportLogExists(collectionId, batchId);
	}
}
