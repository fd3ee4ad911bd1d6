// Stand-in for the maker's LunaClientHttpRequestFactory (sign-in library): the JDK's plain HTTP
// request factory. A sign-in service is not rebuilt here.
package com.lunaimaging.security.client;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

public class LunaClientHttpRequestFactory extends SimpleClientHttpRequestFactory {
}
