// Stand-in for the maker's SimpleDate (a serializable point in time), written from its callers.
package com.talrabex.insight.server;

import java.io.Serializable;

/** A point in time in milliseconds since the epoch; a new instance holds the time it was made. */
public class SimpleDate implements Serializable {

	private static final long serialVersionUID = 1L;

	private long time;

	public SimpleDate() {
		this.time = System.currentTimeMillis();
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
