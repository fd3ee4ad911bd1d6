// Stand-in for the maker's ImageResFileList (com.lunaimaging.inscribe.domain.jaxb), written from its callers.
package com.lunaimaging.inscribe.domain.jaxb;

import com.lunaimaging.inscribe.domain.ImageResFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Holds the list it is given, not a copy: removing from that list changes the count. */
public class ImageResFileList implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<ImageResFile> imageResFiles = new ArrayList<ImageResFile>();

	public ImageResFileList() {
	}

	public ImageResFileList(List<ImageResFile> imageResFiles) {
		this.imageResFiles = imageResFiles;
	}

	public int getCount() {
		return imageResFiles.size();
	}

	public List<ImageResFile> getImageResFiles() {
		return imageResFiles;
	}

	public void setImageResFiles(List<ImageResFile> imageResFiles) {
		this.imageResFiles = imageResFiles;
	}
}
