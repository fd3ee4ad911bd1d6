// Stand-in for the maker's MediaBatchProfileResolution (where a derivative size is stored), written from its callers.
package com.talrabex.insight.server.mediacreation;

import com.talrabex.insight.server.ImageFile;

import java.util.Locale;

/** One resolution size and format of a batch, e.g. size 2 as JPEG lives in "Size2/jpeg". */
public class MediaBatchProfileResolution {

	private final int resolution;
	private final int format;

	public MediaBatchProfileResolution(int resolution, int format) {
		this.resolution = resolution;
		this.format = format;
	}

	/** "Size" + resolution + "/" + the lower-case format name, e.g. "Size2/jpeg". */
	public String getRelativeDirectoryPath() {
		return "Size" + resolution + "/" + ImageFile.getFormatTypeToString(format).toLowerCase(Locale.ROOT);
	}
}
