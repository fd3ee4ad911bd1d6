// Stand-in for the maker's User bean (com.lunaimaging.insight.core.domain), written from its callers.
package com.lunaimaging.insight.core.domain;

import java.io.Serializable;

public class User implements Authenticable, Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String username;

	public User(long id, String username) {
		this.id = id;
		this.username = username;
	}

	public long getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}
}
