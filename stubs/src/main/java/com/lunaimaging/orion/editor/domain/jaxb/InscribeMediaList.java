// Stand-in for the maker's InscribeMediaList (com.lunaimaging.orion.editor.domain.jaxb), written from its callers.
package com.lunaimaging.orion.editor.domain.jaxb;

import com.lunaimaging.orion.editor.domain.InscribeMedia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InscribeMediaList implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<InscribeMedia> medias = new ArrayList<InscribeMedia>();

	public InscribeMediaList() {
	}

	public InscribeMediaList(List<InscribeMedia> medias) {
		this.medias = medias;
	}

	public List<InscribeMedia> getMedias() {
		return medias;
	}

	public void setMedias(List<InscribeMedia> medias) {
		this.medias = medias;
	}
}
