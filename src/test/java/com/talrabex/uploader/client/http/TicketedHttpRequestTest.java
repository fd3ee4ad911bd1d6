/*
 * Tests TicketedHttpRequestFactory in two ways. Two tests take the factory bean from TestApp's
 * context: one runs a batch through create, get, rename and delete and checks each step in
 * EDITOR's own state, the other points a multipart request at a closed loopback port and expects
 * null. The other two build factories directly through AppConfig's factory method, using the
 * secret and service user from uploader.properties, and check that bad settings make initialize
 * throw IllegalStateException while a wrong password only fails on the first request.
 */
package com.talrabex.uploader.client.http;

import static com.talrabex.uploader.TestApp.EDITOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrabex.uploader.TestApp;
import com.talrabex.uploader.config.AppConfig;
import com.lunaimaging.inscribe.domain.MediaBatch;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.jupiter.api.Test;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Ticketed requests to the Editor made by other code through TicketedHttpRequestFactory, as
 * AppConfig builds it, and the factory's checks of its settings.
 */
class TicketedHttpRequestTest {

	private static final String DEMO = "DEMO~1~1";

	private static TicketedHttpRequestFactory factory(String secret, String username, String password) {
		// Built outside the Spring context, so each call can try other settings; each gets its own
		// RestTemplate.
		return new AppConfig().ticketedHttpRequestFactory(EDITOR.getUrl(), secret, username, password, new RestTemplate());
	}

	private static Properties settings() throws Exception {
		Properties settings = new Properties();
		settings.load(TestApp.class.getResourceAsStream("/uploader.properties"));
		return settings;
	}

	@Test
	@SuppressWarnings("deprecation")
	void ticketedRequestsReachTheEditor() throws Exception {
		// The factory the application itself uses, configured with the settings TestApp passed in.
		TicketedHttpRequestFactory factory = TestApp.bean(TicketedHttpRequestFactory.class);
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		form.add("collectionId", DEMO);
		// The Editor answers the new batch id as the string body, for example "42", which is
		// parsed to look the batch up in EDITOR; "admin" is the user the request is made for.
		String batchId = (String) factory.buildPostRequest("uploaderwebservice/createMediaBatch", form, String.class, "admin")
				.execute().getBody();
		assertEquals("admin", EDITOR.getBatch(Long.parseLong(batchId)).getUsername());

		MediaBatch batch = (MediaBatch) factory.buildGetRequest("uploaderwebservice/getMediaBatchById?mediaBatchId=" + batchId
				+ "&collectionId=" + DEMO, MediaBatch.class, "admin").execute().getBody();
		assertEquals(Long.valueOf(batchId), batch.getBatchId());

		MultipartEntity entity = new MultipartEntity();
		entity.addPart("batchName", new StringBody("Named by other code"));
		entity.addPart("collectionId", new StringBody(DEMO));
		entity.addPart("batchId", new StringBody(batchId));
		// A rename that reached EDITOR answers "1", and the new name is then read back from
		// EDITOR's batch.
		assertEquals("1", factory.buildMultiPartRequest("uploaderwebservice/changeBatchName", entity, "admin").executeMultipartRequest());
		assertEquals("Named by other code", EDITOR.getBatch(Long.parseLong(batchId)).getBatchName());

		// The answer of the delete is not used; the test checks that EDITOR no longer has the
		// batch.
		factory.buildDeleteRequest("uploaderwebservice/deleteMediaBatch?collectionId=" + DEMO + "&batchId=" + batchId,
				String.class, "admin").execute();
		assertNull(EDITOR.getBatch(Long.parseLong(batchId)));
	}

	@Test
	@SuppressWarnings("deprecation")
	void multipartRequestThatCannotBeSentAnswersNull() throws Exception {
		TicketedHttpRequestFactory factory = TestApp.bean(TicketedHttpRequestFactory.class);
		// A server socket bound to a free loopback port and closed at once leaves a port that
		// should have no listener.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("collectionId", new StringBody(DEMO));
		// Built from the factory's own fields, so the key request still goes to EDITOR and only
		// the multipart URL points at the closed port; a send that fails must answer null rather
		// than throw.
		TicketedHttpRequest request = new TicketedHttpRequest(entity, "http://127.0.0.1:" + closedPort + "/changeBatchName",
				factory.sharedSecretKey, factory.editorUrl + TicketedHttpRequestFactory.PRIVATE_KEY_URL, factory.restTemplate,
				"admin", factory.serviceAuthHeader);
		assertNull(request.executeMultipartRequest());
	}

	@Test
	void refusedKeyRequestEndsInIllegalStateException() throws Exception {
		Properties settings = settings();
		String secret = settings.getProperty("uploader.sharedSecretKey");
		String user = settings.getProperty("uploader.authUsername");
		TicketedHttpRequestFactory wrongPassword = factory(secret, user, "not-the-password");
		// initialize does not check the password against EDITOR; the refusal only shows on the
		// first request, whose exception message must contain "HTTP 401".
		wrongPassword.initialize();
		IllegalStateException refused = assertThrows(IllegalStateException.class,
				() -> wrongPassword.buildGetRequest("uploaderwebservice/listCollections", String.class, "admin").execute());
		assertTrue(refused.getMessage().contains("HTTP 401"), refused.getMessage());
	}

	@Test
	void startUpRefusesBadSecretOrServiceCredentials() throws Exception {
		Properties settings = settings();
		String secret = settings.getProperty("uploader.sharedSecretKey");
		// Each of these four secrets must make initialize throw; the third is 15 characters long,
		// and the secret is given as the assertion message so a failure names it.
		for (String badSecret : new String[] { "", "insight", "too-short-secret".substring(1), "$SHARED_SECRET_KEY$" }) {
			assertThrows(IllegalStateException.class, () -> factory(badSecret, "svc", "pw").initialize(), badSecret);
		}
		// Refused: an empty user, a blank password, a user with a colon, and the literal
		// "$AUTH_USER$" as user.
		for (String[] badCredentials : new String[][] { { "", "pw" }, { "svc", " " }, { "svc:x", "pw" }, { "$AUTH_USER$", "pw" } }) {
			assertThrows(IllegalStateException.class, () -> factory(secret, badCredentials[0], badCredentials[1]).initialize());
		}
		// Must start without error: the secret followed by spaces and "# comment", and a password
		// that holds colons, which are refused only in the user name.
		factory(secret + "   # comment", "svc", "pw:with:colons").initialize();
	}
}
