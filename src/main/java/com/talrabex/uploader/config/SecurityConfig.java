/*
 * Builds the Shiro security stack for the web app. A web security manager uses a single realm that
 * authenticates and authorizes users by calling remote security web services, sessions are tracked
 * by an SSOcookie, and a filter chain sends unauthenticated requests to a login URL. The realm
 * reaches those services through restTemplate2 and an HTTP client factory that share the same
 * string, JAXB and JSON converter beans. Because this is a @Configuration class, a bean method
 * called from another bean method, such as ssoCacheManager(), returns the container's single
 * instance, so the realm and the security manager share one Ehcache manager.
 */
package com.talrabex.uploader.config;

import com.lunaimaging.security.LunaAuthenticationInfo;
import com.lunaimaging.security.LunaAuthorizationInfo;
import com.lunaimaging.security.LunaToken;
import com.lunaimaging.security.client.LunaClientHttpRequestFactory;
import com.lunaimaging.security.client.filter.ConditionalSslFilter;
import com.lunaimaging.security.client.realm.LunaSecurityHttpClientFactory;
import com.lunaimaging.security.client.realm.WebServiceClientRealm;
import com.lunaimaging.security.mgt.LunaWebSecurityManager;
import com.talrabex.uploader.security.LunaShiroFilterFactoryBean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.cache.ehcache.EhCacheManager;
import org.apache.shiro.session.mgt.eis.EnterpriseCacheSessionDAO;
import org.apache.shiro.spring.security.interceptor.AuthorizationAttributeSourceAdvisor;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.servlet.SimpleCookie;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MarshallingHttpMessageConverter;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.web.client.RestTemplate;

@Configuration
public class SecurityConfig {

    /**
     * Invokes init and destroy on Shiro objects that implement its lifecycle interfaces, so beans
     * such as the realm and security manager are set up and torn down with the context.
     */
    @Bean
    public org.apache.shiro.spring.LifecycleBeanPostProcessor lifecycleBeanPostProcessor() {
        return new org.apache.shiro.spring.LifecycleBeanPostProcessor();
    }

    @Bean
    public EnterpriseCacheSessionDAO sessionDAO() {
        return new EnterpriseCacheSessionDAO();
    }

    @Bean
    public SimpleCookie simpleCookie() {
        // The path / makes the browser send the session cookie for every path on the host, not
        // only under the application's context path.
        SimpleCookie cookie = new SimpleCookie("SSOcookie");
        cookie.setPath("/");
        return cookie;
    }

    @Bean
    public DefaultWebSessionManager webSessionManager() {
        DefaultWebSessionManager sessionManager = new DefaultWebSessionManager();
        sessionManager.setSessionDAO(sessionDAO());
        sessionManager.setSessionIdCookie(simpleCookie());
        // Shiro reads this timeout in milliseconds: 28,800,000 ms is 8 hours of inactivity before
        // a session expires.
        sessionManager.setGlobalSessionTimeout(28800000L);
        return sessionManager;
    }

    // ==== Shiro in-memory cache ====
    @Bean
    public MemoryConstrainedCacheManager shiroCacheManager() {
        return new MemoryConstrainedCacheManager();
    }

    // ==== SSO cache ====
    @Bean
    public EhCacheManager ssoCacheManager() {
        EhCacheManager eh = new EhCacheManager();
        // Cache regions are configured by ehcache.xml on the classpath; both the realm and the
        // security manager receive this same singleton.
        eh.setCacheManagerConfigFile("classpath:ehcache.xml");
        return eh;
    }

    // ==== HTTP client factory for Luna webservice ====
    @Bean
    public LunaSecurityHttpClientFactory httpClientFactory() {
        LunaSecurityHttpClientFactory httpClientFactory = new LunaSecurityHttpClientFactory();
        // Receives the same three converter singletons that restTemplate2 uses, in the same order.
        httpClientFactory.setMessageConverters(Arrays.asList(
                stringHttpMessageConverter2(),
                marshallingConverter2(),
                jsonConverter2()
        ));
        return httpClientFactory;
    }

    // ==== LUNA Realm ====
    @Bean
    public WebServiceClientRealm webServiceClientRealm(
            @Value("${webServiceClientRealm.authenticationWebServiceURL}") String authenticationWebServiceURL,
            @Value("${webServiceClientRealm.authorizationWebServiceURL}") String authorizationWebServiceURL,
            @Value("${webServiceClientRealm.userInfoWebServiceURL}") String userInfoWebServiceURL,
            @Value("${webServiceClientRealm.sslCheckURL}") String sslCheckURL,
            @Value("${webServiceClientRealm.authorizationCacheWebServiceURL}") String authorizationCacheWebServiceURL,
            @Value("${webServiceClientRealm.authenticationCacheWebServiceURL}") String authenticationCacheWebServiceURL,
            @Value("${uploader.authUsername}") String authUsername,
            @Value("${uploader.authPassword}") String authPassword,
            @Value("${webServiceClientRealm.authorizationCachingEnabled}") boolean authorizationCachingEnabled
    ) {
        // None of the @Value keys for this bean has a default, so a missing property stops
        // startup; the caching flag is converted from the property text to a boolean by Spring.
        WebServiceClientRealm webServiceClientRealm = new WebServiceClientRealm();
        // Uses restTemplate2 rather than AppConfig's plain RestTemplate, so calls to the security
        // services go through its request factory and converter list.
        webServiceClientRealm.setRestTemplate(restTemplate2());

        // use the shared SSO cache for LUNA realm
        webServiceClientRealm.setCacheManager(ssoCacheManager());

        webServiceClientRealm.setAuthenticationWebServiceURL(authenticationWebServiceURL);
        webServiceClientRealm.setAuthorizationWebServiceURL(authorizationWebServiceURL);
        webServiceClientRealm.setUserInfoWebServiceURL(userInfoWebServiceURL);
        webServiceClientRealm.setSslCheckURL(sslCheckURL);
        webServiceClientRealm.setAuthorizationCacheWebServiceURL(authorizationCacheWebServiceURL);
        webServiceClientRealm.setAuthenticationCacheWebServiceURL(authenticationCacheWebServiceURL);
        webServiceClientRealm.setHttpClientFactory(httpClientFactory());

        // credentials for the security web services
        webServiceClientRealm.setAuthUsername(authUsername);
        webServiceClientRealm.setAuthPassword(authPassword);
        webServiceClientRealm.setAuthorizationCachingEnabled(authorizationCachingEnabled);

        System.out.println(">>> WebServiceClientRealm configured with user=" + authUsername);
        return webServiceClientRealm;
    }

    // ==== Security manager ====
    @Bean
    public LunaWebSecurityManager securityManager(WebServiceClientRealm webServiceClientRealm) {
        LunaWebSecurityManager securityManager = new LunaWebSecurityManager();
        // Single realm: every authentication and authorization check goes through the web-service
        // realm.
        securityManager.setRealm(webServiceClientRealm);

        securityManager.setCacheManager(ssoCacheManager());

        // Session management
        securityManager.setSessionManager(webSessionManager());
        return securityManager;
    }

    // ==== Shiro filters ====
    @Bean
    public ShiroFilterFactoryBean shiroFilter(LunaWebSecurityManager securityManager,
                                              @Value("${login.mode:normal}") String loginMode,
                                              @Value("${media.manager.host:localhost}") String host) {
        // The concrete factory is the LunaShiroFilterFactoryBean subclass, configured here through
        // the standard ShiroFilterFactoryBean setters.
        ShiroFilterFactoryBean bean = new LunaShiroFilterFactoryBean();
        bean.setSecurityManager(securityManager);

        // Set default loginUrl
        bean.setLoginUrl("/login.htm");

        // If loginMode is "shib", override loginUrl for Shibboleth
        if ("shib".equalsIgnoreCase(loginMode)) {
            String shibLoginUrl = "https://" + host + "/luna/servlet/login?returnUrl=http://" + host + "/uploader";
            bean.setLoginUrl(shibLoginUrl);
            System.out.println(">>> Shiro loginUrl set to Shibboleth: " + shibLoginUrl);
        } else {
            bean.setLoginUrl("/login.htm");
            System.out.println(">>> Shiro loginUrl set to normal: /login.htm");
        }

        Map<String, javax.servlet.Filter> shiroFilters = new HashMap<>();
        // Registers the ConditionalSslFilter under the name login so chain definitions can refer
        // to it. The names anon and authc are Shiro's built-in filters.
        shiroFilters.put("login", loginConditionalSslFilter());
        bean.setFilters(shiroFilters);

        Map<String, String> filterChainDefinitionMap = new LinkedHashMap<>();
        filterChainDefinitionMap.put("/login.htm", "login");
        filterChainDefinitionMap.put("/logout.htm", "anon");
        filterChainDefinitionMap.put("/resources/**", "anon");
        filterChainDefinitionMap.put("/", "anon");
        filterChainDefinitionMap.put("/index.jsp", "anon");
        // Any request not matched above needs an authenticated subject; otherwise authc redirects
        // to the loginUrl chosen earlier.
        filterChainDefinitionMap.put("/**", "authc");
        bean.setFilterChainDefinitionMap(filterChainDefinitionMap);
        return bean;
    }

    @Bean
    public ConditionalSslFilter loginConditionalSslFilter() {
        return new ConditionalSslFilter();
    }

    // ==== RestTemplate infra ====
    @Bean
    public RestTemplate restTemplate2() {
        RestTemplate restTemplate = new RestTemplate();
        // Requests are sent through the LunaClientHttpRequestFactory bean instead of
        // RestTemplate's default JDK connection factory.
        restTemplate.setRequestFactory(commonsClientHttpRequestFactory());
        // This replaces RestTemplate's default converters, so only these three are available. For
        // each body, the first converter in list order that supports the type and media type is
        // used.
        restTemplate.setMessageConverters(Arrays.asList(stringHttpMessageConverter2(), marshallingConverter2(), jsonConverter2()));
        return restTemplate;
    }

    @Bean
    public LunaClientHttpRequestFactory commonsClientHttpRequestFactory() {
        return new LunaClientHttpRequestFactory();
    }

    @Bean
    public StringHttpMessageConverter stringHttpMessageConverter2() {
        return new StringHttpMessageConverter();
    }

    @Bean
    public MarshallingHttpMessageConverter marshallingConverter2() {
        return new MarshallingHttpMessageConverter(jaxbMarshaller2());
    }

    @Bean
    public MappingJackson2HttpMessageConverter jsonConverter2() {
        MappingJackson2HttpMessageConverter c = new MappingJackson2HttpMessageConverter();
        // Limited to application/json, so this converter does not read or write bodies of other
        // JSON-like media types.
        c.setSupportedMediaTypes(List.of(MediaType.APPLICATION_JSON));
        return c;
    }

    @Bean
    public Jaxb2Marshaller jaxbMarshaller2() {
        Jaxb2Marshaller m = new Jaxb2Marshaller();
        // Only these three classes are bound to the JAXB context, so XML bodies can be marshalled
        // and unmarshalled only as these types.
        m.setClassesToBeBound(LunaAuthenticationInfo.class, LunaAuthorizationInfo.class, LunaToken.class);
        return m;
    }

    @Bean
    public DefaultAdvisorAutoProxyCreator defaultAdvisorAutoProxyCreator() {
        // Lets advisors in the context, such as the one below, wrap matching beans in proxies.
        return new DefaultAdvisorAutoProxyCreator();
    }

    @Bean
    public AuthorizationAttributeSourceAdvisor authorizationAttributeSourceAdvisor(LunaWebSecurityManager securityManager) {
        // Matches methods carrying Shiro's authorization annotations, such as
        // @RequiresPermissions, and evaluates them against this security manager before each call.
        AuthorizationAttributeSourceAdvisor advisor = new AuthorizationAttributeSourceAdvisor();
        advisor.setSecurityManager(securityManager);
        return advisor;
    }
}
