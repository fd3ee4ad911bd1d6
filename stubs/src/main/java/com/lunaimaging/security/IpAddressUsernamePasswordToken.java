// Stand-in for the maker's IpAddressUsernamePasswordToken (sign-in library), written from its callers.
package com.lunaimaging.security;

import org.apache.shiro.authc.UsernamePasswordToken;

/** A username/password token that remembers the address the login came from. */
public class IpAddressUsernamePasswordToken extends UsernamePasswordToken {

	private static final long serialVersionUID = 1L;

	public IpAddressUsernamePasswordToken(String username, String password) {
		super(username, password);
	}

	public void setIpAddress(String ipAddress) {
		setHost(ipAddress);
	}
}
