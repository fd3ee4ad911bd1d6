// Stand-in for the maker's CollectionUtil (com.lunaimaging.inscribe.util), written from its callers.
package com.lunaimaging.inscribe.util;

import com.lunaimaging.inscribe.domain.Collection;

import java.util.Comparator;
import java.util.List;

public class CollectionUtil {

	/** Sorts the list by collection name in place; a null list is left alone. */
	public static void sortCollectionByName(List<Collection> collections) {
		if (collections != null) {
			collections.sort(Comparator.comparing(Collection::getCollectionName,
					Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
		}
	}
}
