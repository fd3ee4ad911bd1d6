// Stand-in for the maker's DebugTool (sign-in library): answers the User of the sign-in
// stand-in's users file. A sign-in service is not rebuilt here.
package com.lunaimaging.security.util;

import com.lunaimaging.insight.core.domain.User;

import standin.signin.UsersFile;

public class DebugTool {

	/** The user of that name with its id, or null when there is none. */
	public static User getUser(String username) {
		UsersFile.Entry entry = UsersFile.getUsers().get(username);
		return entry == null ? null : new User(entry.id, entry.name);
	}
}
