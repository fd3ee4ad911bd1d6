// Stand-in for the maker's LunaWebSecurityManager (sign-in library): Shiro's web security manager.
package com.lunaimaging.security.mgt;

import org.apache.shiro.web.mgt.DefaultWebSecurityManager;

public class LunaWebSecurityManager extends DefaultWebSecurityManager {
}
