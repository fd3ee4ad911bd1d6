// Stand-in for the maker's ProcessingManager (media derivative renderer), written from its callers.
package com.lunaimaging.util.lasdocbuilder.processors;

import java.io.File;

/**
 * Hands out a Processor for each uploaded file. Files it writes go under
 * baseMediaDir/collectionId/batchId; baseMediaURL is the URL that serves baseMediaDir.
 */
public class ProcessingManager {

	private final String baseMediaURL;
	private final String baseMediaDir;
	private final String collectionId;

	public ProcessingManager(String baseMediaURL, String baseMediaDir, String collectionId) {
		this.baseMediaURL = baseMediaURL;
		this.baseMediaDir = baseMediaDir;
		this.collectionId = collectionId;
	}

	/** A processor for the file in the given batch; never null. */
	public Processor getProcessor(File file, int batchId) {
		return new Processor(baseMediaURL, baseMediaDir, collectionId, file, batchId);
	}
}
