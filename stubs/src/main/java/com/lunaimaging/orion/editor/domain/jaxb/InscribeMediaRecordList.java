// Stand-in for the maker's InscribeMediaRecordList (com.lunaimaging.orion.editor.domain.jaxb), written from its callers.
package com.lunaimaging.orion.editor.domain.jaxb;

import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InscribeMediaRecordList implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<InscribeMediaRecord> inscribeMediaRecords = new ArrayList<InscribeMediaRecord>();

	public InscribeMediaRecordList() {
	}

	public InscribeMediaRecordList(List<InscribeMediaRecord> inscribeMediaRecords) {
		this.inscribeMediaRecords = inscribeMediaRecords;
	}

	public List<InscribeMediaRecord> getInscribeMediaRecords() {
		return inscribeMediaRecords;
	}

	public void setInscribeMediaRecords(List<InscribeMediaRecord> inscribeMediaRecords) {
		this.inscribeMediaRecords = inscribeMediaRecords;
	}
}
