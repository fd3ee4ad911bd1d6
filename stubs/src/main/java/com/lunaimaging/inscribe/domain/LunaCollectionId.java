// Stand-in for the maker's LunaCollectionId (com.lunaimaging.inscribe.domain), written from its callers.
package com.lunaimaging.inscribe.domain;

import java.io.Serializable;

/**
 * A collection id of the form OWNER~number~number. Only ids whose two numbers are positive name
 * a real collection; the default collection DEFAULT~0~0 does not, so its batches are kept per user.
 */
public class LunaCollectionId implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	public LunaCollectionId(String id) {
		this.id = id;
	}

	public boolean isValidCollection() {
		return id != null && id.matches("[^~]+~[1-9][0-9]*~[1-9][0-9]*");
	}
}
