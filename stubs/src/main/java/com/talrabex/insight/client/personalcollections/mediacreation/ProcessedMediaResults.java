// Stand-in for the maker's ProcessedMediaResults (the derivatives and metadata of one processed file), written from its callers.
package com.talrabex.insight.client.personalcollections.mediacreation;

/** What processing one file produced: the written files, in resolution order, and the source's metadata. */
public class ProcessedMediaResults {

	private final ProcessedMediaResolutionResults[] generatedResolutions;
	private final SourceMediaItem sourceMediaItem;

	public ProcessedMediaResults(ProcessedMediaResolutionResults[] generatedResolutions, SourceMediaItem sourceMediaItem) {
		this.generatedResolutions = generatedResolutions;
		this.sourceMediaItem = sourceMediaItem;
	}

	public ProcessedMediaResolutionResults[] getGeneratedResolutions() {
		return generatedResolutions;
	}

	public SourceMediaItem getSourceMediaItem() {
		return sourceMediaItem;
	}
}
