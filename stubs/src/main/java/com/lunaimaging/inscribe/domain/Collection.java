// Stand-in for the maker's Collection bean (com.lunaimaging.inscribe.domain), written from its callers.
package com.lunaimaging.inscribe.domain;

import java.io.Serializable;

public class Collection implements Serializable {

	private static final long serialVersionUID = 1L;

	private String collectionIdString;
	private String collectionName;
	private Boolean isUploadSource = Boolean.FALSE;
	private boolean imageAnalysisEnabled;

	public Collection() {
	}

	public Collection(String collectionIdString, String collectionName) {
		this.collectionIdString = collectionIdString;
		this.collectionName = collectionName;
	}

	/** The id whose string form is the collection id string. */
	public String getId() {
		return collectionIdString;
	}

	public String getCollectionIdString() {
		return collectionIdString;
	}

	public void setCollectionIdString(String collectionIdString) {
		this.collectionIdString = collectionIdString;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public Boolean getIsUploadSource() {
		return isUploadSource;
	}

	public void setIsUploadSource(Boolean isUploadSource) {
		this.isUploadSource = isUploadSource;
	}

	public boolean getImageAnalysisEnabled() {
		return imageAnalysisEnabled;
	}

	public void setImageAnalysisEnabled(boolean imageAnalysisEnabled) {
		this.imageAnalysisEnabled = imageAnalysisEnabled;
	}
}
