/*
 * Builds a Hawk Authorization header for the stored URL and method. setAuthInfo first records
 * host, path with query, and port in instance fields, so getHeader, which reads them, must run
 * after that. getHeader builds the normalized request string from a timestamp, a short random
 * nonce, the method, path, host and port. It signs that string with HMAC and sends id, ts, nonce
 * and mac.
 */
package com.zoho.web.authentication;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class ZWebHawkAuth extends ZWebAuthentication {
    
    /**
     * This algorithm code selects HMAC-SHA256, and any other value falls back to HMAC-SHA1.
     */
    private static final int SHA256 = 0;
    
    private final String hawkId;
    private final String hawkKey;
    private final int algorithm;
    
    private String host;
    private String urlPath;
    private String port;
    
    public ZWebHawkAuth ( String url, String urlMethod, String hawkId, String hawkKey, int algorithm ) {
        super(5,url,urlMethod);
        this.hawkId = hawkId;
        this.hawkKey = hawkKey;
        this.algorithm = algorithm;
    }

    @Override
    public void setAuthInfo ( HashMap<String, String> headers, StringBuilder queryParams ) throws Exception {
        
        URL reqURL = new URL(url);
        this.host = reqURL.getHost();
        // getFile keeps the query string, so /a?b=1 is signed as a whole.
        this.urlPath = reqURL.getFile();
        // Without an explicit port, the protocol default is used (for example 443 for https); if
        // neither exists, the port line is empty.
        this.port = reqURL.getPort() != -1 ? Integer.toString(reqURL.getPort()) : (reqURL.getDefaultPort() != -1 ? Integer.toString(reqURL.getDefaultPort()) : "");
        
        headers.put("Authorization", getHeader());
    }
    
    private String getHeader () throws NoSuchAlgorithmException, InvalidKeyException {
        
        String randomNumber = Long.toString(new SecureRandom().nextLong());
        byte[]nonceByte = randomNumber.getBytes(StandardCharsets.UTF_8);
        String nounce = Base64.encodeBase64String(nonceByte).substring(0,6);
        
        // Seconds since the epoch; the same value is sent as ts.
        long timeStamp = System.currentTimeMillis()/1000;
        // The final three newlines leave the payload-hash and ext lines empty, so no request body
        // is covered.
        String normalizedRequest = "hawk.1.header\n"+timeStamp+"\n"+nounce+"\n"+this.urlMethod+"\n"+this.urlPath+"\n"+this.host+"\n"+this.port+"\n\n\n";
        Mac sha_HMAC;
        SecretKey secretKey;
        if ( this.algorithm == ZWebHawkAuth.SHA256 ) {
            sha_HMAC = Mac.getInstance("HmacSHA256");
            secretKey = new SecretKeySpec(this.hawkKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        }
        else {
            sha_HMAC = Mac.getInstance("HmacSHA1");
            secretKey = new SecretKeySpec(this.hawkKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1");
        }
        sha_HMAC.init(secretKey);
        String mac = Base64.encodeBase64String(sha_HMAC.doFinal(normalizedRequest.getBytes(StandardCharsets.UTF_8)));
        
        return "Hawk id=\""+this.hawkId+"\", ts=\""+timeStamp+"\", nonce=\""+nounce+"\", mac=\""+mac+"\"";
    }
}
