/*
 * Sends HTTP requests that carry a per-request ticket. Before each send the username is checked
 * and a private key is fetched from ticketRequestUrl by posting the username encrypted with the
 * shared secret. A ticket built from the username and that key is then added both to the request
 * body and as a "ticket" header. execute sends a form through the RestTemplate using the stored
 * method and response type. executeMultipartRequest posts a prebuilt MultipartEntity with a new
 * Apache HttpClient and returns the response body as text. Both paths rely on requestPrivateKey,
 * which uses the same RestTemplate and serviceAuthHeader.
 */
package com.talrabex.uploader.client.http;

import com.lunaimaging.inscribe.service.UploaderSecurityService;
import com.lunaimaging.insight.core.utils.PasswordEncryptUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * The first constructor holds a form for execute. The second holds a MultipartEntity for
 * executeMultipartRequest and leaves form, httpMethod and responseType null.
 */
public class TicketedHttpRequest {
	private MultiValueMap<String, Object> form = null;
	private RestTemplate restTemplate = null;
	private HttpMethod httpMethod = null;
	private String url = null;
	private Class<?> responseType = null;
	/**
	 * Defaults to true, so execute sets a multipart/form-data content type unless
	 * setMultipart(false) is called first.
	 */
	private boolean isMultipart = true;
	private String sharedSecretKey = null;
	private String ticketRequestUrl = null;
	private String username = null;
	/**
	 * Sent as the Authc header on every private key request; requestPrivateKey throws before any
	 * network call if this is null or blank.
	 */
	private String serviceAuthHeader = null;
	private MultipartEntity multipartEntity = null;
	protected final Log logger = LogFactory.getLog(getClass());

	public TicketedHttpRequest(MultiValueMap<String, Object> form, RestTemplate restTemplate, HttpMethod httpMethod,
							   String url, Class<?> responseType, String sharedSecretKey,
							   String ticketRequestUrl, String username, String serviceAuthHeader) {

		this.form = form;
		this.restTemplate = restTemplate;
		this.httpMethod = httpMethod;
		this.url = url;
		this.responseType = responseType;
		this.sharedSecretKey = sharedSecretKey;
		this.ticketRequestUrl = ticketRequestUrl;
		this.username = username;
		this.serviceAuthHeader = serviceAuthHeader;
	}

	public TicketedHttpRequest(MultipartEntity entity, String url, String sharedSecretKey,
							String ticketRequestUrl, RestTemplate restTemplate, String username,
							String serviceAuthHeader) {
		this.multipartEntity = entity;
		this.restTemplate = restTemplate;
		this.url = url;
		this.sharedSecretKey = sharedSecretKey;
		this.ticketRequestUrl = ticketRequestUrl;
		this.username = username;
		this.serviceAuthHeader = serviceAuthHeader;
	}

	public ResponseEntity<?> execute() {
		return execute(null);
	}

	public ResponseEntity<?> execute(HttpHeaders addHeaders) {
		this.validateUsername();

		// A null form, as the factory passes for GET and DELETE, becomes an empty map so the
		// ticket field can still be added.
		if (this.form == null) {
			this.form = new LinkedMultiValueMap<String, Object>();
		}

		String privateKey = requestPrivateKey(username);

		if (privateKey == null || privateKey.trim().isEmpty()) {
			throw new IllegalStateException("Unable to obtain a valid private key from Editor.");
		}

		String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);
		// MultiValueMap.add appends, and the form is kept on this object, so calling execute twice
		// sends two ticket values under "ticket".
		this.form.add("ticket", ticket);

		HttpHeaders headers = null;

		if (addHeaders == null) {
			headers = new HttpHeaders();
		}
		else {
			// Caller-supplied headers are used as given, so the ticket header and content type are
			// written into the caller's own HttpHeaders object.
			headers = addHeaders;
		}

		headers.add("ticket", ticket);

		if (isMultipart) {
			headers.setContentType(new MediaType("multipart", "form-data"));
		}

		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);

		return restTemplate.exchange(url, httpMethod, request, responseType);
	}

	/**
	 * Returns null when no MultipartEntity was supplied; otherwise it returns whatever
	 * executeRequest returns (body text, "" for an empty body, or null on an I/O error).
	 */
	public String executeMultipartRequest() {
		this.validateUsername();
		if(multipartEntity != null) {
			String privateKey = requestPrivateKey(username);
			if (privateKey == null || privateKey.trim().isEmpty()) {
				throw new IllegalStateException("Unable to obtain a valid private key from Editor.");
			}
			String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);
			HttpPost postRequest = new HttpPost(url);
			try {
				// The ticket becomes a part of the shared entity itself, so running this twice on
				// one entity adds a second ticket part.
				multipartEntity.addPart("ticket", new StringBody(ticket));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			postRequest.setEntity(multipartEntity);
			postRequest.setHeader("ticket", ticket);
			return executeRequest(postRequest);
		}
		return null;
	}

	private void validateUsername() {
		if (this.username == null || this.username.trim().isEmpty()) {
			throw new IllegalStateException("A username is required to request an uploader ticket.");
		}

	}

	/**
	 * Encrypts clearText (the username) with sharedSecretKey, posts it with the algorithm name and
	 * Authc header, and accepts a response only if UploaderSecurityService.isPrivateKeyValid
	 * confirms it against the same username and secret.
	 */
	protected String requestPrivateKey(String clearText) {
		if (this.serviceAuthHeader == null || this.serviceAuthHeader.trim().isEmpty()) {
			throw new IllegalStateException("uploader service credentials not configured");
		}

		String privateKey = "";
		boolean isPrivateKeyValid = false;
		String requestString = PasswordEncryptUtils.encrypt(clearText, this.sharedSecretKey, null);
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		form.add("requestString", requestString);
		form.add("algorithm", "PBEWithMD5AndDES");
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		headers.set("Authc", this.serviceAuthHeader);
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);

		// Retry up to 10 times until Editor returns a key that validates
		int n = 0;
		// Only a non-blank key that fails validation leads to another pass. Each such pass raises
		// n, and after the tenth the loop breaks and the check below throws. Any HTTP error, blank
		// body or other exception ends the loop at once.
		while(!isPrivateKeyValid) {
			try {
				ResponseEntity<String> httpResponse = restTemplate.exchange(this.ticketRequestUrl, HttpMethod.POST, request, String.class);
				privateKey = httpResponse.getBody();
				if (privateKey == null || privateKey.trim().isEmpty()) {
					throw new IllegalStateException("Editor returned no private key.");
				}
				isPrivateKeyValid = UploaderSecurityService.isPrivateKeyValid(privateKey, clearText, sharedSecretKey);
			}
			catch (HttpClientErrorException e) {
				// A 401 or 403 means the Authc credentials were refused. These are logged with a
				// configuration hint and rethrown without the cause; other client errors keep the
				// cause.
				if (e.getRawStatusCode() == 401 || e.getRawStatusCode() == 403) {
					logger.error("Editor returned HTTP " + e.getRawStatusCode() + ": Editor refused uploader service credentials; check uploader.authUsername/authPassword and uploader.trustedCallerIps");
					throw new IllegalStateException("Editor refused the uploader private key request (HTTP " + e.getRawStatusCode() + ").");
				}
				throw new IllegalStateException("Unable to obtain a private key from Editor (HTTP " + e.getRawStatusCode() + ").", e);
			}
			catch (IllegalStateException e) {
				throw e;
			}
			catch(Exception e) {
				throw new IllegalStateException("Unable to obtain a private key from Editor.", e);
			}

			n += 1;

			if(n >= 10) {
				break;
			}
		}

		if(!isPrivateKeyValid) {
			throw new IllegalStateException("Unable to obtain a valid private key from Editor.");
		}

		return privateKey;
	}

	/**
	 * Creates a new DefaultHttpClient for each call and reads the body line by line with the
	 * platform default charset. Lines are joined with the platform line separator, so "a\nb\n"
	 * becomes "a" + separator + "b". An empty body or missing entity yields "", and a caught
	 * exception yields null.
	 */
	private String executeRequest(HttpRequestBase requestBase) {

		String responseString = "";
		InputStream responseStream = null;

		HttpClient client = new DefaultHttpClient();

		try {
			logger.info("Sending request to: " + requestBase.getURI());
			HttpResponse response = client.execute(requestBase);
			logger.info("Response from server: " + ((response == null) ? "null" : response.toString()));

			if(response != null) {
				org.apache.http.HttpEntity responseEntity = response.getEntity();

				if(responseEntity != null) {
					responseStream = responseEntity.getContent();

					if(responseStream != null) {
						BufferedReader br = new BufferedReader(new InputStreamReader(responseStream));
						String responseLine = br.readLine();
						String tempResponseString = "";

						while(responseLine != null) {
							if(tempResponseString.length() > 0) {
								tempResponseString += System.getProperty("line.separator");
							}

							tempResponseString += responseLine;

							responseLine = br.readLine();
						}

						br.close();

						if(tempResponseString.length() > 0) {
							responseString = tempResponseString;
						}
					}
				}
			}
		}
		catch (UnsupportedEncodingException e) {
			logger.error("Error in executeRequest(...)", e);
			e.printStackTrace();
			responseString = null;
		}
		catch (ClientProtocolException e) {
			logger.error("Error in executeRequest(...)", e);
			e.printStackTrace();
			responseString = null;
		}
		catch (IllegalStateException e) {
			logger.error("Error in executeRequest(...)", e);
			e.printStackTrace();
			responseString = null;
		}
		catch (IOException e) {
			logger.error("Error in executeRequest(...)", e);
			e.printStackTrace();
			responseString = null;
		}
		finally {
			// The stream is closed and the connection released even when reading fails, before the
			// client itself is shut down.
			if(responseStream != null) {
				try {
					responseStream.close();
				}
				catch (IOException e) {
					logger.error("Error in executeRequest(...)", e);
					e.printStackTrace();
				}
			}

			requestBase.releaseConnection();
		}

		client.getConnectionManager().shutdown();

		return responseString;
	}

	public boolean isMultipart() {
		return isMultipart;
	}

	public void setMultipart(boolean isMultipart) {
		this.isMultipart = isMultipart;
	}
}
