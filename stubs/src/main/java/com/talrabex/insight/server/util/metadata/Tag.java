// Stand-in for the maker's metadata Tag (one named metadata value of a media file), written from its callers.
package com.talrabex.insight.server.util.metadata;

import java.io.Serializable;

/**
 * One metadata value of a file. informationType says where it came from: "EXIF", "IPTC", "XMP",
 * or "SUMMARY" for values computed from the file itself.
 */
public class Tag implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final String value;
	private final String informationType;
	private final String tagName;

	public Tag(String key, String value, String informationType, String tagName) {
		this.key = key;
		this.value = value;
		this.informationType = informationType;
		this.tagName = tagName;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getInformationType() {
		return informationType;
	}

	public String getTagName() {
		return tagName;
	}
}
