/*
 * Adds an HTTP Basic Authorization header built from the username and password. It does this only
 * after setWWWAuthenticate has stored a server challenge beginning with "Basic" or "BASIC"; until
 * then setAuthInfo leaves the headers unchanged.
 */
package com.zoho.web.authentication;

import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

public class ZWebBasicAuth extends ZWebAuthentication {
    
    private final String username;
    private final String password;
    private String wwwAuthenticate;
    
    public ZWebBasicAuth ( String url, String urlMethod, String username, String password ) {
        super(1, url, urlMethod);
        this.username = username;
        this.password = password;
        this.wwwAuthenticate = null;
    }

    @Override
    public void setAuthInfo ( HashMap<String, String> headers, StringBuilder queryParams ) {
        
        // Challenges in any other scheme or spelling, such as "basic", produce no header.
        if ( ( this.wwwAuthenticate != null ) && ( this.wwwAuthenticate.startsWith("Basic") || this.wwwAuthenticate.startsWith("BASIC") ) ) {
            headers.put("Authorization", "Basic " + Base64.encodeBase64String((this.username + ":" + this.password).getBytes()));
        }
        
    }
    
    public void setWWWAuthenticate ( String www_authenticate ) {
        this.wwwAuthenticate = www_authenticate;
    }
}
