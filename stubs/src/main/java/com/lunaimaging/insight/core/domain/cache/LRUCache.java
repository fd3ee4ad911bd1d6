// Stand-in for the maker's LRUCache (com.lunaimaging.insight.core.domain.cache), written from its callers.
package com.lunaimaging.insight.core.domain.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that drops its least recently used entry once it holds more than the size it was built
 * with (no limit when built without one). Safe to share between threads.
 */
public class LRUCache {

	private final Map<Object, Object> map;

	public LRUCache() {
		this(Integer.MAX_VALUE);
	}

	public LRUCache(final int maxSize) {
		map = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized Object get(Object key) {
		return map.get(key);
	}

	public synchronized Object put(Object key, Object value) {
		return map.put(key, value);
	}

	public synchronized Object remove(Object key) {
		return map.remove(key);
	}
}
