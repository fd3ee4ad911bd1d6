// Stand-in for the maker's FileImportStatusList (com.lunaimaging.inscribe.domain.jaxb), written from its callers.
package com.lunaimaging.inscribe.domain.jaxb;

import com.lunaimaging.inscribe.domain.FileImportStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileImportStatusList implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<FileImportStatus> fileImportStatusList = new ArrayList<FileImportStatus>();

	public FileImportStatusList() {
	}

	public FileImportStatusList(List<FileImportStatus> fileImportStatusList) {
		this.fileImportStatusList = fileImportStatusList;
	}

	public List<FileImportStatus> getFileImportStatusList() {
		return fileImportStatusList;
	}

	public void setFileImportStatusList(List<FileImportStatus> fileImportStatusList) {
		this.fileImportStatusList = fileImportStatusList;
	}
}
