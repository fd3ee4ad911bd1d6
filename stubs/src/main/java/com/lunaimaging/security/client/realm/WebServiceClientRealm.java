// Stand-in for the maker's WebServiceClientRealm (sign-in library). A sign-in service is not
// rebuilt here: this realm authenticates and authorizes from the users file of the stand-in
// (signin-users.txt) and keeps the web service settings it is given without calling them.
package com.lunaimaging.security.client.realm;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.web.client.RestTemplate;

import standin.signin.UsersFile;

public class WebServiceClientRealm extends AuthorizingRealm {

	private RestTemplate restTemplate;
	private LunaSecurityHttpClientFactory httpClientFactory;
	private String authenticationWebServiceURL;
	private String authorizationWebServiceURL;
	private String userInfoWebServiceURL;
	private String sslCheckURL;
	private String authorizationCacheWebServiceURL;
	private String authenticationCacheWebServiceURL;
	private String authUsername;
	private String authPassword;

	@Override
	public boolean supports(AuthenticationToken token) {
		return token instanceof UsernamePasswordToken;
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		String username = ((UsernamePasswordToken) token).getUsername();
		UsersFile.Entry entry = username == null ? null : UsersFile.getUsers().get(username);
		if (entry == null) {
			throw new UnknownAccountException("Unknown user: " + username);
		}
		// Shiro's credentials matcher compares the password and throws IncorrectCredentialsException.
		return new SimpleAuthenticationInfo(entry.name, entry.password, getName());
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
		UsersFile.Entry entry = UsersFile.getUsers().get((String) getAvailablePrincipal(principals));
		if (entry != null) {
			info.addStringPermissions(entry.permissions);
		}
		return info;
	}

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public void setHttpClientFactory(LunaSecurityHttpClientFactory httpClientFactory) {
		this.httpClientFactory = httpClientFactory;
	}

	public void setAuthenticationWebServiceURL(String authenticationWebServiceURL) {
		this.authenticationWebServiceURL = authenticationWebServiceURL;
	}

	public void setAuthorizationWebServiceURL(String authorizationWebServiceURL) {
		this.authorizationWebServiceURL = authorizationWebServiceURL;
	}

	public void setUserInfoWebServiceURL(String userInfoWebServiceURL) {
		this.userInfoWebServiceURL = userInfoWebServiceURL;
	}

	public void setSslCheckURL(String sslCheckURL) {
		this.sslCheckURL = sslCheckURL;
	}

	public void setAuthorizationCacheWebServiceURL(String authorizationCacheWebServiceURL) {
		this.authorizationCacheWebServiceURL = authorizationCacheWebServiceURL;
	}

	public void setAuthenticationCacheWebServiceURL(String authenticationCacheWebServiceURL) {
		this.authenticationCacheWebServiceURL = authenticationCacheWebServiceURL;
	}

	public void setAuthUsername(String authUsername) {
		this.authUsername = authUsername;
	}

	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}
}
