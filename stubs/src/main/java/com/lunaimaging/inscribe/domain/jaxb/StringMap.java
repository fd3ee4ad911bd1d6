// Stand-in for the maker's StringMap (com.lunaimaging.inscribe.domain.jaxb), written from its callers.
package com.lunaimaging.inscribe.domain.jaxb;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** An ordered map of strings; the order of the map it is built from is kept. */
public class StringMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private LinkedHashMap<String, String> fieldMap = new LinkedHashMap<String, String>();

	public StringMap() {
	}

	public StringMap(Map<String, String> map) {
		this.fieldMap = new LinkedHashMap<String, String>(map);
	}

	public Map<String, String> getFieldMap() {
		return fieldMap;
	}

	public void setFieldMap(LinkedHashMap<String, String> fieldMap) {
		this.fieldMap = fieldMap;
	}
}
