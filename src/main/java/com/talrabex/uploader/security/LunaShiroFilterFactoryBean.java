/*
 * Assembles the filter from this bean's configured parts: the filter chain manager feeds a
 * path-matching resolver, and the security manager, filter configuration and that resolver are set
 * on a LunaShiroFilter handed back to Spring.
 */
package com.talrabex.uploader.security;

import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.filter.mgt.FilterChainManager;
import org.apache.shiro.web.filter.mgt.PathMatchingFilterChainResolver;
import org.apache.shiro.web.mgt.WebSecurityManager;
import org.apache.shiro.web.servlet.AbstractShiroFilter;

/**
 * LunaShiroFilterFactoryBean — subclass of ShiroFilterFactoryBean that creates
 * a LunaShiroFilter instead of the default filter, so that requests are wrapped
 * in a RebindableShiroHttpServletRequest.
 */
public class LunaShiroFilterFactoryBean extends ShiroFilterFactoryBean {

    @Override
    protected AbstractShiroFilter createInstance() throws Exception {
        FilterChainManager manager = createFilterChainManager();

        // The resolver picks which chain runs for each request by matching its path against the
        // chains held in the manager.
        PathMatchingFilterChainResolver chainResolver = new PathMatchingFilterChainResolver();
        chainResolver.setFilterChainManager(manager);

        LunaShiroFilter filter = new LunaShiroFilter();
        // The cast throws ClassCastException when the filter is built if the configured security
        // manager is not a WebSecurityManager.
        filter.setSecurityManager((WebSecurityManager) getSecurityManager());
        filter.setShiroFilterConfiguration(getShiroFilterConfiguration());
        filter.setFilterChainResolver(chainResolver);
        return filter;
    }
}
