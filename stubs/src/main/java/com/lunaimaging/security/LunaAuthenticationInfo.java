// Stand-in for the maker's LunaAuthenticationInfo (sign-in library): a plain bean that JAXB can bind, as
// SecurityConfig's Jaxb2Marshaller requires. A sign-in service is not rebuilt here.
package com.lunaimaging.security;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LunaAuthenticationInfo {
}
