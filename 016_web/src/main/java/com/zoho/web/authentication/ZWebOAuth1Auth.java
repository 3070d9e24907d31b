/*
 * Signs requests with OAuth 1.0 HMAC-SHA1 and places the OAuth parameters either in an
 * Authorization header or in the query string. setAuthInfo builds the signing key from the encoded
 * consumer secret and token secret joined by '&'. Depending on appendTokenIn it then calls one of
 * two addAllRequestParams overloads, each of which fills a TreeMap with oauth_* values, signs them
 * through signatureGeneration and stores oauth_signature. The header path formats the map with
 * getOAuthHeader, and the other path appends getQueryParamString's output to the caller's
 * queryParams.
 */
package com.zoho.web.authentication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class ZWebOAuth1Auth extends ZWebAuthentication {
    
    /**
     * The appendTokenIn value for header placement; any other value puts the parameters in the
     * query string.
     */
    private static final int HEADER = 0;
    
    private final String consumerKey;
    private final String consumerSecret;
    /**
     * In header mode this replaces the "OAuth" scheme word, and in query mode it replaces the
     * oauth_token parameter name. Empty means the defaults, and it must not be null because
     * isEmpty is called on it.
     */
    private final String tokenPrefix;
    private final int appendTokenIn;
    private final String accessToken;
    private final String tokenSecret;
    
    public ZWebOAuth1Auth( String url, String urlMethod, String consumerKey, String consumerSecret, String tokenPrefix, int appendTokenIn, String accessToken, String tokenSecret ) {
        
        super(2, url, urlMethod);
        
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.tokenPrefix = tokenPrefix;
        this.appendTokenIn = appendTokenIn;
        this.accessToken = accessToken;
        this.tokenSecret = tokenSecret;
    }
    
        /**
         * Header mode: fills headerMap with version, method, nonce, timestamp, consumer key and
         * token, then signs it. The signature is stored URL-encoded because it goes into the
         * header as is, and requestParameters is passed through empty.
         */
        private void addAllRequestParams ( Map<String, String> headerMap, Map<Object, Object> requestParameters, 
            String keyString, String api, String consumerKey, String token ) throws Exception {
        
        headerMap.put("oauth_version", "1.0");
        headerMap.put("oauth_signature_method", "HMAC-SHA1");
        headerMap.put("oauth_nonce", Long.toString(new Random().nextLong()));
        headerMap.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
        headerMap.put("oauth_consumer_key",consumerKey);
        headerMap.put("oauth_token",token);
        String signature = signatureGeneration(keyString, requestParameters, headerMap, api);
        signature = URLEncoder.encode(signature, "UTF-8");
        headerMap.put("oauth_signature", signature);
    }
    
    /**
     * Builds the signature base string METHOD&enc(url)&enc(params) and returns the Base64
     * HMAC-SHA1 of it. Parameters are taken from requestParameters and then headerMap, each in key
     * order because both callers pass TreeMaps. oauth_signature and realm are skipped.
     */
    private String signatureGeneration(String keyString, Map<Object, Object> requestParameters, Map<String, String> headerMap, String url) throws Exception {
        byte[] keyBytes = keyString.getBytes(StandardCharsets.UTF_8);
        SecretKey key = new SecretKeySpec(keyBytes, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(key);
        StringBuilder sb = new StringBuilder();
        
        if (requestParameters != null) {
            Iterator<Object> iter = requestParameters.keySet().iterator();
            int i = 0;
            while(iter.hasNext()) {
                String param = (String) iter.next();
                if(("oauth_signature").equals(param) || ("realm").equals(param)) {
                    i++;
                    continue;
                }
                if(i > 0) {
                    sb.append("&");
                }
                String value = requestParameters.get(param).toString();
                sb.append(URLEncoder.encode(param, "UTF-8").replace("+", "%20").replace("*", "%2A")).append("=").append(value);
                i++;
            }
        }
        
        String normalizedParams = sb.toString();
        
        // Removes the leading '&' left when a skipped key came first.
        if(normalizedParams.startsWith("&")){
            normalizedParams = normalizedParams.substring(1);
        }
        if(headerMap != null){
            StringBuilder querySb = new StringBuilder();
            Iterator<String> keyItr = headerMap.keySet().iterator();
            int i = 0;
            while(keyItr.hasNext()){
                String param = keyItr.next();
                if(("oauth_signature").equals(param) || ("realm").equals(param)) {
                    i++;
                    continue;
                }
                if(i > 0) {
                    querySb.append("&");
                }
                String value = headerMap.get(param);
                querySb.append(param).append("=").append(URLEncoder.encode(value, "UTF-8"));
                i++;
            }
            // When requestParameters added nothing, the join starts with '&', which is stripped
            // just below.
            normalizedParams = normalizedParams+"&"+querySb;
            if(normalizedParams.startsWith("&")){
                normalizedParams = normalizedParams.substring(1);
            }
        }
        // A null method is signed as GET; otherwise the method is upper-cased with a
        // locale-independent rule.
        String method = this.urlMethod == null ? "GET" : this.urlMethod.toUpperCase(Locale.ROOT);
        String sbs = method + "&" + URLEncoder.encode(url, "UTF-8") + "&"
        + URLEncoder.encode(normalizedParams, "UTF-8");
        
        byte[] text = sbs.getBytes(StandardCharsets.UTF_8);
        return Base64.encodeBase64String(mac.doFinal(text));
    }
    
    /**
     * Query mode: puts the oauth_* values into requestParameters itself, using tokenPrefix as the
     * token's name when it is set. The signature is stored unencoded because getQueryParamString
     * encodes every value later.
     */
    private void addAllRequestParams ( Map<Object, Object> requestParameters, String keyString, String api, String consumerKey, String token, String headerPrefix ) throws Exception {
        
        requestParameters.put("oauth_consumer_key", consumerKey);
        requestParameters.put(( headerPrefix.isEmpty()? "oauth_token" : headerPrefix ) , token);
        requestParameters.put("oauth_signature_method", "HMAC-SHA1");
        requestParameters.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
        requestParameters.put("oauth_nonce", Long.toString(new Random().nextLong()));
        requestParameters.put("oauth_version","1.0");
        String signature = signatureGeneration(keyString, requestParameters, null, api);
        requestParameters.put("oauth_signature", signature);
    }
    
    /**
     * Values are written unquoted, joined by " ", and the trailing comma and space are removed;
     * for example, {a=1, b=2} with an empty prefix gives "OAuth a=1 ,b=2".
     */
    private static String getOAuthHeader ( Map<String, String> headerParams, String headerPrefix ) {
        
        StringBuilder hpString = new StringBuilder();
        
        for (String key : headerParams.keySet()) {
            hpString.append(key).append("=").append(headerParams.get(key)).append(" ,");
        }
        
        StringBuilder hpStringSB = new StringBuilder(hpString.toString());
        hpStringSB.deleteCharAt(hpStringSB.lastIndexOf(","));
        hpStringSB.deleteCharAt(hpStringSB.lastIndexOf(" "));
        
        return ( headerPrefix.isEmpty()? "OAuth " : headerPrefix + " " ) + hpStringSB;
    }
    
    /**
     * Encodes each key and value and ends every pair with '&', so {a=1} gives "a=1&".
     */
    private static String getQueryParamString ( Map<Object, Object> requestParameters ) throws UnsupportedEncodingException {
        
        StringBuilder buffer = new StringBuilder();
        
        for (Map.Entry<Object, Object> entry : requestParameters.entrySet()) {
            String value = (String) entry.getKey();
            buffer.append(URLEncoder.encode(value, "UTF-8"));
            buffer.append("=");
            buffer.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
            buffer.append("&");
        }
        
        return buffer.toString();
    }

    @Override
    public void setAuthInfo ( HashMap<String, String> headers, StringBuilder queryParams ) throws Exception {
        
        // TreeMaps keep parameters in key order, which both the signature base string and the
        // header output depend on.
        Map<String, String> oauthHeader = new TreeMap<>();
        Map<Object, Object> requestParameters = new TreeMap<>();
        
        // Both secrets are encoded before joining, so secrets "s&1" and "t" give the key
        // "s%261&t".
        String keyString = URLEncoder.encode(this.consumerSecret,"UTF-8")+"&"+URLEncoder.encode(this.tokenSecret,"UTF-8");
        if ( this.appendTokenIn == HEADER ) {
            addAllRequestParams( oauthHeader, requestParameters, keyString, this.url, this.consumerKey, this.accessToken);
            headers.put("Authorization", getOAuthHeader(oauthHeader, this.tokenPrefix));
        }
        else {
            addAllRequestParams( requestParameters, keyString, this.url, this.consumerKey, this.accessToken, this.tokenPrefix);
            if ( requestParameters.keySet().size() > 0 ) {
                String paramString = getQueryParamString(requestParameters);
                // The parameters are appended after whatever queryParams already holds, with no
                // separator added in front.
                queryParams.append(paramString);
            }
        }
    }
}
