// Stand-in for the maker's FileImportStatus bean (com.lunaimaging.inscribe.domain), written from its callers.
package com.lunaimaging.inscribe.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The outcome of importing one data file into a batch. */
public class FileImportStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private int successfulRecordCount;
	private int totalRecordCount;
	private String status;
	private List<String> messages = new ArrayList<String>();

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getSuccessfulRecordCount() {
		return successfulRecordCount;
	}

	public void setSuccessfulRecordCount(int successfulRecordCount) {
		this.successfulRecordCount = successfulRecordCount;
	}

	public int getTotalRecordCount() {
		return totalRecordCount;
	}

	public void setTotalRecordCount(int totalRecordCount) {
		this.totalRecordCount = totalRecordCount;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<String> getMessages() {
		return messages;
	}

	public void setMessages(List<String> messages) {
		this.messages = messages;
	}
}
