package com.talrabex.uploader.security;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.web.servlet.AbstractShiroFilter;

/**
 * LunaShiroFilter — wraps the inbound HttpServletRequest with
 * RebindableShiroHttpServletRequest so that the cached session can be refreshed
 * within the same filter chain execution.
 */
public class LunaShiroFilter extends AbstractShiroFilter {

    /**
     * Shiro calls this for each request; returning the rebindable subclass is what lets
     * rebindAfterLogin find and clear its cached session.
     */
    @Override
    protected ServletRequest wrapServletRequest(HttpServletRequest orig) {
        return new RebindableShiroHttpServletRequest(
                orig, getServletContext(), isHttpSessions());
    }
}
