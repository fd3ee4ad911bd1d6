// Stand-in for the maker's MediaBatchElement bean (com.lunaimaging.inscribe.domain), written from its callers.
package com.lunaimaging.inscribe.domain;

import com.talrabex.insight.server.SimpleDate;

import java.io.Serializable;

/**
 * One file of a batch. Status 0 is not yet processed, 1 processed, 2 processing error, 4 linking
 * attempted; an element id of 0 means the Editor has not stored it yet.
 */
public class MediaBatchElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private long batchElementId;
	private long parentElementId;
	private String srcFilePath;
	private String srcFileName;
	private int elementStatus;
	private SimpleDate processedTime;
	private Media media;

	public MediaBatchElement() {
	}

	public MediaBatchElement(String srcFilePath, String srcFileName) {
		this.srcFilePath = srcFilePath;
		this.srcFileName = srcFileName;
	}

	public long getBatchElementId() {
		return batchElementId;
	}

	public void setBatchElementId(long batchElementId) {
		this.batchElementId = batchElementId;
	}

	public long getParentElementId() {
		return parentElementId;
	}

	public void setParentElementId(long parentElementId) {
		this.parentElementId = parentElementId;
	}

	public String getSrcFilePath() {
		return srcFilePath;
	}

	public void setSrcFilePath(String srcFilePath) {
		this.srcFilePath = srcFilePath;
	}

	public String getSrcFileName() {
		return srcFileName;
	}

	public void setSrcFileName(String srcFileName) {
		this.srcFileName = srcFileName;
	}

	public int getElementStatus() {
		return elementStatus;
	}

	public void setElementStatus(int elementStatus) {
		this.elementStatus = elementStatus;
	}

	public SimpleDate getProcessedTime() {
		return processedTime;
	}

	public void setProcessedTime(SimpleDate processedTime) {
		this.processedTime = processedTime;
	}

	public Media getMedia() {
		return media;
	}

	public void setMedia(Media media) {
		this.media = media;
	}
}
