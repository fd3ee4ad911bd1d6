// Stand-in for the maker's LunaSecurityHttpClientFactory (sign-in library): holds the message
// converters it is given. A sign-in service is not rebuilt here.
package com.lunaimaging.security.client.realm;

import java.util.List;

import org.springframework.http.converter.HttpMessageConverter;

public class LunaSecurityHttpClientFactory {

	private List<HttpMessageConverter<?>> messageConverters;

	public void setMessageConverters(List<HttpMessageConverter<?>> messageConverters) {
		this.messageConverters = messageConverters;
	}
}
