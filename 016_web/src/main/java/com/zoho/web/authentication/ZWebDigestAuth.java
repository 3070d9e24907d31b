/*
 * Answers an HTTP Digest challenge. setWWWAuthenticate stores the server's WWW-Authenticate value,
 * and setAuthInfo computes an Authorization header for the request path when that value starts
 * with "Digest" or "DIGEST". The first getDigestAuthHeader extracts realm, qop, nonce, opaque and
 * algorithm from the challenge. The second computes HA1, HA2 and the response hash with MD5 and
 * formats the reply. Without a stored challenge, no header is added.
 */
package com.zoho.web.authentication;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public class ZWebDigestAuth extends ZWebAuthentication {
    
    private static final Logger LOGGER = Logger.getLogger(ZWebDigestAuth.class.getName());
    
    private final String username;
    private final String password;
    /**
     * Stays null until setWWWAuthenticate is called, and while it is null setAuthInfo does
     * nothing.
     */
    String wwwAuthenticate;
    
    public ZWebDigestAuth(String url, String urlMethod, String username, String password) {
        super(4, url, urlMethod);
        this.username = username;
        this.password = password;
        this.wwwAuthenticate = null;
    }
    
    private static String getDigestAuthHeader ( String username, String password, String respAuthHeader, String urlMethod, String urlPath ) throws Exception {
        
        String realm = null;
        String qop = null;
        String nonce = null;
        String opaque = null;
        String algorithm = null;
        // Splits only on commas followed by an even number of quote characters, so commas inside
        // quoted values stay put; qop="auth,auth-int" remains one item.
        String[] respAuthHeaderArr = respAuthHeader.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");

        for ( String value : respAuthHeaderArr ) {
            // split only at the first '=' so values like base64 nonces keep their padding
            String[] headerParam = value.split("=", 2);
            String paramName = headerParam[0].trim();
            String paramValue = headerParam[1].trim();
            // Surrounding quotes are stripped, while unquoted values such as algorithm=MD5 pass
            // through unchanged.
            if ( paramValue.startsWith("\"") && paramValue.endsWith("\"")  )  {
                paramValue = paramValue.substring(1, paramValue.length()-1);
            }
            // The first item still carries the scheme word, so realm is matched as "Digest realm";
            // for example, Digest realm="x" yields realm x.
            if ( paramName.equalsIgnoreCase("Digest realm") ) {
                realm = paramValue;
            }
            else if ( paramName.equalsIgnoreCase("qop") ) {
                qop = paramValue;
            }
            else if ( paramName.equalsIgnoreCase("nonce") ) {
                nonce = paramValue;
            }
            else if ( paramName.equalsIgnoreCase("opaque") ) {
                opaque = paramValue;
            }
            else if ( paramName.equalsIgnoreCase("algorithm") ) {
                algorithm = paramValue;
            }
        }
        return getDigestAuthHeader(username, password, realm, urlMethod, urlPath, nonce, qop, opaque, algorithm);

    }
    
    /**
     * realm, nonce, qop and opaque are null when the challenge lacked them, and a null qop selects
     * the shorter response form below.
     */
    private static String getDigestAuthHeader ( String username, String password, String realm, String urlMethod, String urlPath, String nonce, String qop, String opaque, String algorithm ) throws Exception {

        // Always sends nonce count 1 with a fresh cnonce, which is the first 8 characters of the
        // Base64 form of a random long's decimal text.
        String nonceCount = "00000001";
        String randomNumber = Long.toString(new SecureRandom().nextLong());
        byte[] nonceByte = randomNumber.getBytes(StandardCharsets.UTF_8);
        String cnonce = Base64.encodeBase64String(nonceByte).substring(0, 8);
        
        if ( ( algorithm == null ) || ( algorithm.equals("") ) ) {
            algorithm = "MD5";
        }
        
        MessageDigest md = MessageDigest.getInstance("MD5");
        // HA1 is MD5(username:realm:password).
        byte[] digest = md.digest((username+":"+realm+":"+password).getBytes());
        String HA1 = digestToString(digest);
        
        // For MD5-sess, HA1 is rehashed as MD5(HA1:nonce:cnonce) using the server nonce and this
        // cnonce.
        if ( algorithm.equalsIgnoreCase("MD5-sess") ) {
            digest = md.digest((HA1+":"+nonce+":"+cnonce).getBytes());
            HA1 = digestToString(digest);
        }
        
        String HA2 = "";
        // A qop offering auth, alone or with auth-int in either order, is answered as plain auth
        // with HA2 = MD5(method:path). A missing qop uses the same HA2 but stays null.
        if ( (qop == null) || qop.equalsIgnoreCase("auth") || qop.equalsIgnoreCase("auth,auth-int") || qop.equalsIgnoreCase("auth-int,auth") ) {
            if ( qop != null ) {
                qop = "auth";
            }
            digest = md.digest((urlMethod+":"+urlPath).getBytes());
            HA2 = digestToString(digest);
        }
        else if ( qop.equalsIgnoreCase("auth-int") ) {
            digest = md.digest("".getBytes());
            String entityBody = digestToString(digest);
            digest = md.digest((urlMethod+":"+urlPath+":"+entityBody).getBytes());
            HA2 = digestToString(digest);
        }
        else {
            LOGGER.log(Level.INFO, "Unknown qop value :: {0}", qop);
        }
        
        // Without qop the response is MD5(HA1:nonce:HA2). With qop it is
        // MD5(HA1:nonce:00000001:cnonce:auth:HA2).
        if ( qop == null ) {
            digest = md.digest((HA1+":"+nonce+":"+HA2).getBytes());
        }
        else {
            digest = md.digest((HA1+":"+nonce+":"+nonceCount+":"+cnonce+":"+qop+":"+HA2).getBytes());
        }
        String responseHash = digestToString(digest);
        
        // realm, nonce, qop and opaque are written only when present, while uri, algorithm, nc,
        // cnonce and response are always sent.
        StringBuilder authHeader = new StringBuilder("Digest username=\""+username+"\"");
        if(realm!=null){
            authHeader.append(", realm=\"").append(realm).append("\"");
        }
        if(nonce!=null){
            authHeader.append(", nonce=\"").append(nonce).append("\"");
        }
        authHeader.append(", uri=\"").append(urlPath).append("\", algorithm=\"").append(algorithm).append("\"");
        if(qop!=null){
            authHeader.append(", qop=\"").append(qop).append("\"");
        }
        authHeader.append(", nc=\"").append(nonceCount).append("\", cnonce=\"").append(cnonce).append("\", response=\"").append(responseHash).append("\"");
        if ( opaque != null ) {
            authHeader.append(", opaque=\"").append(opaque).append("\"");
        }
        return authHeader.toString();
    }

    @Override
    public void setAuthInfo ( HashMap<String, String> headers, StringBuilder queryParams ) throws Exception {
        
        if ( ( this.wwwAuthenticate != null ) && ( this.wwwAuthenticate.startsWith("Digest") || this.wwwAuthenticate.startsWith("DIGEST") ) ) {
            URL reqURL = new URL(url);
            // Only the path, without the query string, is hashed as the digest URI, and the same
            // value is sent in the uri field.
            String urlPath = reqURL.getPath();
            headers.put("Authorization", getDigestAuthHeader(username, password, this.wwwAuthenticate, urlMethod, urlPath));
        }
        
    }
    
    public void setWWWAuthenticate ( String www_authenticate ) {
        this.wwwAuthenticate = www_authenticate;
    }
}
