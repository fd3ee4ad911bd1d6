// Stand-in for the maker's InscribeMediaRecord (com.lunaimaging.orion.editor.domain), written from its callers.
package com.lunaimaging.orion.editor.domain;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A media with the record it is linked to, if any, and the values of the requested fields. */
public class InscribeMediaRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private long mediaId;
	private String recordId;
	private InscribeMedia media = new InscribeMedia();
	private Map<String, String> fieldValueMap = new LinkedHashMap<String, String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getMediaId() {
		return mediaId;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public InscribeMedia getMedia() {
		return media;
	}

	public void setMedia(InscribeMedia media) {
		this.media = media;
	}

	public Map<String, String> getFieldValueMap() {
		return fieldValueMap;
	}

	public void setFieldValueMap(Map<String, String> fieldValueMap) {
		this.fieldValueMap = fieldValueMap;
	}
}
