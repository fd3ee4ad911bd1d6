package com.talrabex.uploader.security;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.web.servlet.ShiroHttpServletRequest;

/**
 * RebindableShiroHttpServletRequest — an extension of Shiro's
 * ShiroHttpServletRequest that lets callers refresh the cached session.
 *
 * ShiroHttpServletRequest caches the resolved session in the protected field
 * `session`. Clearing it makes the next lookup resolve the session again, e.g.
 * after a login has replaced it.
 */
public class RebindableShiroHttpServletRequest extends ShiroHttpServletRequest {

    public RebindableShiroHttpServletRequest(HttpServletRequest orig,
                                             ServletContext servletContext,
                                             boolean httpSessions) {
        super(orig, servletContext, httpSessions);
    }

    /**
     * Invalidates the cached session so the next getSession() goes back to
     * Shiro to resolve a fresh session.
     */
    public void refreshSession() {
        // Only the cached reference is dropped; the session itself is not invalidated, so the next
        // getSession() looks it up again.
        this.session = null;
    }

    /**
     * Unwraps the `request` down to a RebindableShiroHttpServletRequest, then
     * calls refreshSession(). No-op if none is found in the wrapper chain.
     */
    public static void rebindAfterLogin(ServletRequest request) {
        ServletRequest r = request;
        // Stops at the first rebindable request found. A null input, or a request that is neither
        // rebindable nor a ServletRequestWrapper, ends with r null, so nothing is refreshed.
        while (r != null && !(r instanceof RebindableShiroHttpServletRequest)) {
            r = (r instanceof ServletRequestWrapper)
                    ? ((ServletRequestWrapper) r).getRequest() : null;
        }
        if (r != null) {
            ((RebindableShiroHttpServletRequest) r).refreshSession();
        }
    }
}
