/*
 * Builds TicketedHttpRequest objects aimed at a configured base URL. Each one receives the shared
 * RestTemplate, the shared secret, the service auth header and a key URL made from the base URL
 * plus PRIVATE_KEY_URL. The setters supply configuration, and initialize must run after them and
 * before any build call. It replaces the secret with the validated value, derives
 * serviceAuthHeader from authUsername and authPassword, and trims trailing slashes from the base
 * URL. When a build method gets a null username, it uses the principal of the current Shiro
 * subject.
 */
package com.talrabex.uploader.client.http;

import com.talrabex.uploader.util.ServiceAuthHeader;
import com.talrabex.uploader.util.SharedSecretValidator;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.http.HttpMethod;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

public class TicketedHttpRequestFactory {
	protected String editorUrl = null;
	protected RestTemplate restTemplate = null;
	protected String sharedSecretKey = null;
	protected String authUsername = null;
	protected String authPassword = null;
	protected String serviceAuthHeader = null;
	/**
	 * Appended to editorUrl to form the ticketRequestUrl that every built request uses for its
	 * private key request.
	 */
	protected static final String PRIVATE_KEY_URL = "/uploaderwebservice/getPrivateKey";

	public void initialize() {
		// Stores the value returned by SharedSecretValidator.validate in place of the configured
		// one.
		this.sharedSecretKey = SharedSecretValidator.validate(this.sharedSecretKey);
		// Until initialize runs, serviceAuthHeader is null, and any request built earlier throws
		// in requestPrivateKey.
		this.serviceAuthHeader = ServiceAuthHeader.createValue(this.authUsername, this.authPassword);

		if (editorUrl != null && StringUtils.endsWithIgnoreCase(editorUrl, "/")) {
			editorUrl = StringUtils.trimTrailingCharacter(editorUrl, '/');
		}
	}

	public TicketedHttpRequest buildPostRequest(String requestPath, MultiValueMap<String, Object> form, Class<?> responseType) {
		return buildPostRequest(requestPath, form, responseType, null);
	}

	public TicketedHttpRequest buildPostRequest(String requestPath, MultiValueMap<String, Object> form,
			Class<?> responseType, String username) {
		TicketedHttpRequest req = null;

		if(username == null) {
			Subject subject = SecurityUtils.getSubject();
			// The principal is cast to String, so a non-String principal throws ClassCastException
			// here.
			username = (String)subject.getPrincipal();
		}

		req = new TicketedHttpRequest(form, this.restTemplate, HttpMethod.POST, constructFullUrl(requestPath), responseType,
				this.sharedSecretKey, this.editorUrl + PRIVATE_KEY_URL, username, this.serviceAuthHeader);

		return req;
	}

	public TicketedHttpRequest buildMultiPartRequest(String requestPath, MultipartEntity entity, String username) {
		TicketedHttpRequest req = null;

		if(username == null) {
			Subject subject = SecurityUtils.getSubject();
			username = (String)subject.getPrincipal();
		}

		req = new TicketedHttpRequest(entity, constructFullUrl(requestPath), this.sharedSecretKey,
				this.editorUrl + PRIVATE_KEY_URL, this.restTemplate, username, this.serviceAuthHeader);
		return req;
	}


	public TicketedHttpRequest buildGetRequest(String requestPath, Class<?> responseType) {
		return buildGetRequest(requestPath, responseType, null);
	}

	public TicketedHttpRequest buildGetRequest(String requestPath, Class<?> responseType, String username) {
		TicketedHttpRequest req = null;

		if(username == null) {
			Subject subject = SecurityUtils.getSubject();
			username = (String)subject.getPrincipal();
		}

		// The null form is replaced with an empty map in execute, so a GET still carries the
		// ticket as a form field as well as a header.
		req = new TicketedHttpRequest(null, this.restTemplate, HttpMethod.GET, constructFullUrl(requestPath), responseType,
				this.sharedSecretKey, this.editorUrl + PRIVATE_KEY_URL, username, this.serviceAuthHeader);

		return req;
	}

	public TicketedHttpRequest buildDeleteRequest(String requestPath, Class<?> responseType) {
		return buildDeleteRequest(requestPath, responseType, null);
	}

	public TicketedHttpRequest buildDeleteRequest(String requestPath, Class<?> responseType, String username) {
		TicketedHttpRequest req = null;

		if(username == null) {
			Subject subject = SecurityUtils.getSubject();
			username = (String)subject.getPrincipal();
		}

		req = new TicketedHttpRequest(null, this.restTemplate, HttpMethod.DELETE, constructFullUrl(requestPath),
				responseType, this.sharedSecretKey, this.editorUrl + PRIVATE_KEY_URL, username, this.serviceAuthHeader);

		return req;
	}

	public String constructFullUrl(String requestPath) {
		if (!StringUtils.startsWithIgnoreCase(requestPath, "/")) {
			requestPath = "/" + requestPath;
		}

		return this.editorUrl + requestPath;
	}

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public void setEditorUrl(String editorUrl) {
		this.editorUrl = editorUrl;
	}

	public void setSharedSecretKey(String sharedSecretKey) {
		this.sharedSecretKey = sharedSecretKey;
	}

	public void setAuthUsername(String authUsername) {
		this.authUsername = authUsername;
	}

	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}
}
