package com.zoho.web.authentication;

import java.util.HashMap;

public abstract class ZWebAuthentication {

    // 1 basic, 2 oauth1, 3 oauth2, 4 digest, 5 hawk, 6 aws signature
    public final int authType;
    protected final String url;
    protected final String urlMethod;

    protected ZWebAuthentication(int authType, String url, String urlMethod) {
        this.authType = authType;
        this.url = url;
        this.urlMethod = urlMethod;
    }

    /**
     * Adds the authentication details of the request to its headers and/or query parameters
     */
    public abstract void setAuthInfo(HashMap<String, String> headers, StringBuilder queryParams) throws Exception;

    protected static String digestToString(byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
