// Stand-in for the maker's Media bean (com.lunaimaging.inscribe.domain), written from its callers.
package com.lunaimaging.inscribe.domain;

import java.io.Serializable;

/** A media item of the Editor: type 1 image, 2 audio, 3 video, 4 document. */
public class Media implements Serializable {

	private static final long serialVersionUID = 1L;

	private long mediaId;
	private String fileName;
	private String fileExt;
	private int type;
	private String urlSize0;

	public long getMediaId() {
		return mediaId;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileExt() {
		return fileExt;
	}

	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUrlSize0() {
		return urlSize0;
	}

	public void setUrlSize0(String urlSize0) {
		this.urlSize0 = urlSize0;
	}
}
