// Stand-in for the maker's source media item of ProcessedMediaResults (metadata of the processed file), written from its callers.
package com.talrabex.insight.client.personalcollections.mediacreation;

import com.talrabex.insight.server.util.metadata.Tag;

import java.util.ArrayList;
import java.util.List;

/** The processed source file's metadata: a summary (tags of type "SUMMARY") and the full tag list. */
public class SourceMediaItem {

	private final List<Tag> metaDataSummary;
	private final List<Tag> metaDataTagList;

	public SourceMediaItem(List<Tag> metaDataSummary, List<Tag> metaDataTagList) {
		this.metaDataSummary = metaDataSummary == null ? new ArrayList<Tag>() : metaDataSummary;
		this.metaDataTagList = metaDataTagList == null ? new ArrayList<Tag>() : metaDataTagList;
	}

	public List<Tag> getMetaDataSummary() {
		return metaDataSummary;
	}

	public List<Tag> getMetaDataTagList() {
		return metaDataTagList;
	}
}
