/*
 * Runs inside a Shiro subject built on a mock request and response, asks the application's
 * shiroFilter bean to wrap the request, and checks that getSession on the wrapper keeps returning
 * one cached object. After rebindAfterLogin, the wrapper returns a new HttpSession object for the
 * same session id.
 */
package com.talrabex.uploader.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrabex.uploader.TestApp;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.apache.shiro.web.mgt.WebSecurityManager;
import org.apache.shiro.web.subject.WebSubject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The rebind after login: the application's shiroFilter is a LunaShiroFilter, whose wrapped
 * requests let LoginController drop the session they cached.
 */
class RebindableShiroHttpServletRequestTest {

	@Test
	void loginDropsTheSessionCachedByTheWrappedRequest() throws Exception {
		LunaShiroFilter filter = (LunaShiroFilter) TestApp.bean("shiroFilter");
		MockHttpServletRequest request = new MockHttpServletRequest();
		MockHttpServletResponse response = new MockHttpServletResponse();
		WebSubject subject = new WebSubject.Builder(TestApp.bean(WebSecurityManager.class), request, response).buildWebSubject();
		// execute binds the subject to this thread, so the wrapping and getSession calls below run
		// as that subject.
		subject.execute(() -> {
			ServletRequest wrapped = filter.wrapServletRequest(request);
			assertTrue(wrapped instanceof RebindableShiroHttpServletRequest);
			HttpServletRequest http = (HttpServletRequest) wrapped;
			HttpSession cached = http.getSession();
			assertSame(cached, http.getSession());

			// The wrapper is passed inside another HttpServletRequestWrapper, as a controller may
			// receive it, and the rebind must still reach it.
			RebindableShiroHttpServletRequest.rebindAfterLogin(new HttpServletRequestWrapper(http));
			HttpSession fresh = http.getSession();
			assertNotSame(cached, fresh);
			// Only the cached object is dropped: the session itself, and so its id, stays the
			// same.
			assertEquals(cached.getId(), fresh.getId());
		});
	}
}
