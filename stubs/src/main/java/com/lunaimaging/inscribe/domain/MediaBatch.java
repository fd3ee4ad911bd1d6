// Stand-in for the maker's MediaBatch bean (com.lunaimaging.inscribe.domain), written from its callers.
package com.lunaimaging.inscribe.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaBatch implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long batchId;
	private String batchName;
	private String collectionId;
	private long userId;
	private String username;
	private List<MediaBatchElement> batchElements = new ArrayList<MediaBatchElement>();

	public Long getBatchId() {
		return batchId;
	}

	public void setBatchId(Long batchId) {
		this.batchId = batchId;
	}

	public String getBatchName() {
		return batchName;
	}

	public void setBatchName(String batchName) {
		this.batchName = batchName;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public List<MediaBatchElement> getBatchElements() {
		return batchElements;
	}

	public void setBatchElements(List<MediaBatchElement> batchElements) {
		this.batchElements = batchElements;
	}
}
