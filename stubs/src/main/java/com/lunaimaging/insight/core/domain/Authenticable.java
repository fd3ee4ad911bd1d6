// Stand-in for the maker's Authenticable (com.lunaimaging.insight.core.domain), written from its callers.
package com.lunaimaging.insight.core.domain;

/** Something that signed in and has a numeric id. */
public interface Authenticable {

	long getId();
}
