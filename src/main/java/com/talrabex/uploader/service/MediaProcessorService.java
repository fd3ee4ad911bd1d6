package com.talrabex.uploader.service;

import com.lunaimaging.inscribe.domain.Collection;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Turns an uploaded file into generated media entries, and looks up collections.
 */
public interface MediaProcessorService {
	
	public Map<String, Object> processFile(File uploadedFile, String batchId, boolean isUploadSource, String collectionId);
	
	/**
	 * Processes the files of a book folder in name order and returns their results together, in
	 * the same form as processFile.
	 */
	public Map<String, Object> processBook(File bookDir, String batchId, String collectionId);

	public List<Collection> getCollectionList();

	Collection getCollectionById(String collectionId);
}
