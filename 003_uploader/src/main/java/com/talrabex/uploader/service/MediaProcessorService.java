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
	
	public List<Collection> getCollectionList();

	Collection getCollectionById(String collectionId);
}
