// Stand-in for the maker's PermissionManager (sign-in library), written from its callers.
package com.lunaimaging.security.permission;

public class PermissionManager {

	/** The permission a user needs to use the uploader at all. */
	public static String getLunaUploader() {
		return "uploader:access";
	}
}
