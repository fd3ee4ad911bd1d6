// Stand-in for the maker's CollectionList (com.lunaimaging.inscribe.domain.jaxb), written from its callers.
package com.lunaimaging.inscribe.domain.jaxb;

import com.lunaimaging.inscribe.domain.Collection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CollectionList implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Collection> collections = new ArrayList<Collection>();

	public CollectionList() {
	}

	public CollectionList(List<Collection> collections) {
		this.collections = collections;
	}

	public int getCount() {
		return collections.size();
	}

	public List<Collection> getCollections() {
		return collections;
	}

	public void setCollections(List<Collection> collections) {
		this.collections = collections;
	}
}
