package com.talrabex.uploader.config;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.FrameworkServlet;

/**
 * Called by the servlet container: starts the DispatcherServlet with AppConfig and puts the
 * shiroFilter bean in front of every request.
 */
public class WebAppInitializer implements WebApplicationInitializer {

	public static final String DISPATCHER = "dispatcher";

	@Override
	public void onStartup(ServletContext servletContext) {
		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		context.register(AppConfig.class);

		ServletRegistration.Dynamic dispatcher = servletContext.addServlet(DISPATCHER, new DispatcherServlet(context));
		dispatcher.setLoadOnStartup(1);
		dispatcher.addMapping("/");

		// The proxy finds the dispatcher's context on the first request, once the servlet has
		// started it.
		DelegatingFilterProxy shiroFilter = new DelegatingFilterProxy("shiroFilter");
		shiroFilter.setContextAttribute(FrameworkServlet.SERVLET_CONTEXT_PREFIX + DISPATCHER);
		shiroFilter.setTargetFilterLifecycle(true);
		servletContext.addFilter("shiroFilter", shiroFilter)
				.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/*");
	}
}
