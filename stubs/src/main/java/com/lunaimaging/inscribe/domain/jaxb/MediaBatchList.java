// Stand-in for the maker's MediaBatchList (com.lunaimaging.inscribe.domain.jaxb), written from its callers.
package com.lunaimaging.inscribe.domain.jaxb;

import com.lunaimaging.inscribe.domain.MediaBatch;

import java.io.Serializable;
import java.util.ArrayList;

public class MediaBatchList implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<MediaBatch> mediaBatches = new ArrayList<MediaBatch>();

	public MediaBatchList() {
	}

	public MediaBatchList(ArrayList<MediaBatch> mediaBatches) {
		this.mediaBatches = mediaBatches;
	}

	public ArrayList<MediaBatch> getMediaBatches() {
		return mediaBatches;
	}

	public void setMediaBatches(ArrayList<MediaBatch> mediaBatches) {
		this.mediaBatches = mediaBatches;
	}
}
