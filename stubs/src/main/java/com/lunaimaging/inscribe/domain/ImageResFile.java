// Stand-in for the maker's ImageResFile bean (com.lunaimaging.inscribe.domain), written from its callers.
package com.lunaimaging.inscribe.domain;

import java.io.Serializable;

/** One generated file of a media: its name, resolution size, format, size and local path. */
public class ImageResFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String resFileName;
	private int resolutionSize;
	private String format;
	private int width;
	private int height;
	private String spsUrl;
	private int mediaType;

	public ImageResFile() {
	}

	public ImageResFile(String resFileName, int resolutionSize, String format, int width, int height,
			String spsUrl, int mediaType) {
		this.resFileName = resFileName;
		this.resolutionSize = resolutionSize;
		this.format = format;
		this.width = width;
		this.height = height;
		this.spsUrl = spsUrl;
		this.mediaType = mediaType;
	}

	public String getResFileName() {
		return resFileName;
	}

	public void setResFileName(String resFileName) {
		this.resFileName = resFileName;
	}

	public int getResolutionSize() {
		return resolutionSize;
	}

	public void setResolutionSize(int resolutionSize) {
		this.resolutionSize = resolutionSize;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getSpsUrl() {
		return spsUrl;
	}

	public void setSpsUrl(String spsUrl) {
		this.spsUrl = spsUrl;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}
}
