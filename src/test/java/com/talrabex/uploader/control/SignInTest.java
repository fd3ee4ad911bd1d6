/*
 * Checks sign-in behaviour by sending requests through TestApp.Browser and reading the forwards,
 * redirects, view names, model and request entries, and the Shiro session that result. Within one
 * test every step runs on the same Browser, so a login posted first decides what its later
 * requests may open. Each test, and each credential case in the loop, starts from its own Browser,
 * so no session carries over between them.
 */
package com.talrabex.uploader.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.talrabex.uploader.SessionManager.SessionAttributeNames;
import com.talrabex.uploader.TestApp;
import com.talrabex.uploader.TestApp.Browser;
import com.lunaimaging.insight.core.domain.User;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.eis.SessionDAO;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MvcResult;

/**
 * The welcome pages, the login page, signing in and out, and the redirect of pages asked for
 * without a login.
 */
class SignInTest {

	@Test
	void welcomePagesOpenWithoutLoginAndIndexHtmNeedsIt() throws Exception {
		Browser browser = new Browser();
		// The bare root forwards to /index.jsp with no login, while /index.htm redirects to
		// /login.htm until the browser is signed in, and then renders the home view.
		assertEquals("/index.jsp", browser.get("/").getResponse().getForwardedUrl());
		assertEquals("/login.htm", browser.get("/index.htm").getResponse().getRedirectedUrl());
		assertEquals("home", Browser.signedIn("admin").get("/index.htm").getModelAndView().getViewName());
	}

	@Test
	void loginPageRefusesFraming() throws Exception {
		MvcResult result = new Browser().get("/login.htm");
		assertEquals("login", result.getModelAndView().getViewName());
		// DENY tells browsers not to show the login page inside any frame.
		assertEquals("DENY", result.getResponse().getHeader("X-Frame-Options"));
	}

	@Test
	void goodLoginKeepsUserInSessionAndGoesToCollections() throws Exception {
		Browser browser = new Browser();
		MvcResult result = browser.perform(post("/login.htm").param("username", "admin").param("password", "admin"));
		// With no saved request the login sends the user to the collections page, as an absolute
		// URL that includes the /uploader path.
		assertEquals("http://localhost/uploader/collections.htm", result.getResponse().getRedirectedUrl());
		// The browser's cookie holds the Shiro session id, so the SessionDAO returns the very
		// session that the login filled.
		Session session = TestApp.bean(SessionDAO.class).readSession(browser.cookie);
		assertEquals("admin", session.getAttribute(SessionAttributeNames.UPLOADER_USERNAME.toString()));
		User user = (User) session.getAttribute(SessionAttributeNames.AUTHENTICATED_ENTITY.toString());
		assertEquals(1L, user.getId());
		// An uploader sign-in stores the uploader user but leaves the library entity unset.
		assertNull(session.getAttribute(SessionAttributeNames.LIBRARY_AUTHENTICATED_ENTITY.toString()));
		assertEquals(200, browser.get("/collections.htm").getResponse().getStatus());
	}

	@Test
	void loginReturnsToSavedRequest() throws Exception {
		Browser browser = new Browser();
		// The first request to a protected page is redirected to the login and remembered. The
		// login on the next line then returns to that page as it was asked, without the /uploader
		// path seen in the default target.
		assertEquals("/login.htm", browser.get("/batch/create").getResponse().getRedirectedUrl());
		MvcResult result = browser.perform(post("/login.htm").param("username", "admin").param("password", "admin"));
		assertEquals("http://localhost/batch/create", result.getResponse().getRedirectedUrl());
	}

	@Test
	void wrongPasswordOrUnknownUserStaysSignedOut() throws Exception {
		// Two failing cases: a known user with a wrong password, and a user who does not exist.
		// Each error message must name the username that was tried.
		for (String[] credentials : new String[][] { { "admin", "wrong" }, { "nobody", "nobody" } }) {
			Browser browser = new Browser();
			MvcResult result = browser.perform(post("/login.htm").param("username", credentials[0]).param("password", credentials[1]));
			assertEquals("login", result.getModelAndView().getViewName());
			assertTrue(((String) result.getRequest().getAttribute("error")).contains(credentials[0]));
			assertEquals("/login.htm", browser.get("/collections.htm").getResponse().getRedirectedUrl());
		}
	}

	@Test
	void userWithoutUploaderPermissionIsTurnedBack() throws Exception {
		MvcResult result = new Browser().perform(post("/login.htm").param("username", "viewer").param("password", "viewer"));
		assertEquals("login", result.getModelAndView().getViewName());
		// Valid credentials without uploader permission still end on the login view. The flag and
		// the error come from the model here, not from the request attributes used for bad
		// credentials.
		assertEquals(true, result.getModelAndView().getModel().get("uploaderAccessDenied"));
		assertTrue(((String) result.getModelAndView().getModel().get("error")).contains("permission to use the uploader"));
	}

	@Test
	void logoutSignsOut() throws Exception {
		Browser browser = Browser.signedIn("admin");
		// Logout redirects to the login page, and the same browser can no longer open a protected
		// page.
		assertEquals("/login.htm", browser.get("/logout.htm").getResponse().getRedirectedUrl());
		assertEquals("/login.htm", browser.get("/collections.htm").getResponse().getRedirectedUrl());
	}
}
