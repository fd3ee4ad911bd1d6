/*
 * Wires the uploader's core Spring context: it scans the component packages, loads
 * uploader.properties and the bean definitions in uploader-task.xml, and defines beans for
 * placeholder resolution, message lookup, a plain RestTemplate and the request factory that talks
 * to the editor. The @Value placeholders in the bean methods are resolved against
 * uploader.properties by the placeholder configurer.
 */
package com.talrabex.uploader.config;

import com.talrabex.uploader.client.http.TicketedHttpRequestFactory;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.web.client.RestTemplate;

/**
 * Spring application configuration.
 */
@Configuration
@ComponentScan(basePackages={
		"com.talrabex.uploader",
		"com.talrabex.uploader.processor",
		"com.talrabex.uploader.service",
		"com.talrabex.uploader.client"
		})
@PropertySource(value = "classpath:uploader.properties")
@ImportResource("classpath:uploader-task.xml")
public class AppConfig {


	// Static so Spring can create this BeanFactoryPostProcessor before the configuration instance
	// itself. This lets the ${...} placeholders in @Value parameters resolve.
	@Bean
	public static PropertySourcesPlaceholderConfigurer propertyConfigurer() {
		return new PropertySourcesPlaceholderConfigurer();
	}

	@Bean
	public RestTemplate restTemplate() {
		return new RestTemplate();
	}

	@Bean
	public MessageSource messageSource() {
		ReloadableResourceBundleMessageSource ms = new ReloadableResourceBundleMessageSource();
		ms.setBasenames("classpath:messages", "classpath:default");
		// Basenames are consulted in order, messages before default, and the bundle files are
		// rechecked for changes at most once per second.
		ms.setCacheSeconds(1);
		return ms;
	}

	/**
	 * Used to make http requests to the editor.
	 */
	@Bean(initMethod = "initialize")
	public TicketedHttpRequestFactory ticketedHttpRequestFactory(
			@Value("${uploader.editorUrl}") String editorUrl, 
			@Value("${uploader.sharedSecretKey:}") String secretKey, 
			@Value("${uploader.authUsername:}") String authUsername,
			@Value("${uploader.authPassword:}") String authPassword,
			RestTemplate restTemplate ) {
		TicketedHttpRequestFactory f = new TicketedHttpRequestFactory();
		f.setEditorUrl(editorUrl);
		f.setSharedSecretKey(secretKey);
		f.setAuthUsername(authUsername);
		f.setAuthPassword(authPassword);
		// The restTemplate parameter is the plain RestTemplate bean above. Spring calls initialize
		// only after these setters return. Startup fails if uploader.editorUrl is absent, while
		// the other three properties fall back to empty strings.
		f.setRestTemplate(restTemplate);
		return f;
	}

}
