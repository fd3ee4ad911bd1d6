// Stand-in for the maker's ProcessedMediaResolutionResults (one generated derivative file), written from its callers.
package com.talrabex.insight.client.personalcollections.mediacreation;

import java.awt.Dimension;

/** One file written by processing: its name, format and media type numbers, size and local path. */
public class ProcessedMediaResolutionResults {

	/** Name of the written file. */
	public String filename;

	/** Format number as in ImageFile (1 JPEG ... 7 SOURCE ... 10 MISC). */
	public int format;

	/** Media type number as in ImageFile (1 Image, 2 Audio, 3 Video, 4 Document). */
	public int mediaType;

	/** Width and height of the written file. */
	public Dimension generatedDimensions;

	/** Absolute local path of the written file. */
	public String generatedFilepath;
}
