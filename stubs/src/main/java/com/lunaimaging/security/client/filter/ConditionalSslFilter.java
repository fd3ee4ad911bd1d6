// Stand-in for the maker's ConditionalSslFilter (sign-in library): a Shiro filter that lets every
// request through. A sign-in service is not rebuilt here.
package com.lunaimaging.security.client.filter;

import org.apache.shiro.web.servlet.AdviceFilter;

public class ConditionalSslFilter extends AdviceFilter {
}
