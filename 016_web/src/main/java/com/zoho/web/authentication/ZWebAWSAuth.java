/*
 * Signs an HTTP request with the AWS Signature Version 4 scheme and writes the resulting headers
 * into the caller's header map. setAuthInfo parses the stored URL and canonicalises its query
 * through getCanonicalQueryString and awsEncode. It then calls getAWSSignatureHeaders, which
 * builds the host, content-hash, date and optional session-token headers and turns them into a
 * canonical request with getCanonicalRequestForAWS. That request is hashed into a string to sign
 * and signed with the chained HMAC keys from generateSignature. The hashed payload is always the
 * empty string, so no request body is covered, and queryParams is left untouched.
 */
package com.zoho.web.authentication;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ZWebAWSAuth extends ZWebAuthentication {
    
    private final String accessKey;
    private final String secretKey;
    private final String serviceName;
    private final String region;
    /**
     * Optional: when null or empty, no x-amz-security-token header is sent or signed.
     */
    private final String sessionToken;
    
    public ZWebAWSAuth ( String url, String urlMethod, String accessKey, String secretKey, String serviceName, String region, String sessionToken ) {
        super(6, url, urlMethod);
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.serviceName = serviceName;
        this.region = region;
        this.sessionToken = sessionToken;
    }
    
        /**
         * Joins method, path and query, then one name:value line per header, a blank line, the
         * signed-header list and the payload hash, all separated by newlines. Headers are written
         * in list order, so the caller must pass them already sorted by name and in step with
         * signedHeaders.
         */
        private static String getCanonicalRequestForAWS ( String urlMethod, String canonicalURL, String canonicalQueryString, ArrayList<Object[]> canonicalHeaders, String signedHeaders, String hashedPayload ) {
        
        if ( canonicalQueryString == null ) {
            canonicalQueryString = "";
        }
        StringBuilder canonicalString = new StringBuilder ( urlMethod + "\n" + canonicalURL + "\n" + canonicalQueryString + "\n" );
        for ( Object[] header : canonicalHeaders ) {
            canonicalString.append(header[0]).append(":").append(header[1]).append("\n");
        }
        canonicalString.append("\n").append(signedHeaders).append("\n").append(hashedPayload);
        
        return canonicalString.toString();
    }
    
    /**
     * Derives the signing key by chaining HMAC-SHA256. The key "AWS4"+secret signs the date, and
     * each result keys the next step over region, service and the literal aws4_request. The final
     * key signs stringToSign. The date must be the same yyyyMMdd stamp used in the credential
     * scope.
     */
    private static String generateSignature ( String secretKey, String date, String awsRegion, String serviceName, String stringToSign ) throws InvalidKeyException, NoSuchAlgorithmException {
        
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKey shaSecretKey = new SecretKeySpec(("AWS4"+secretKey).getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        // One Mac instance is reused, and each init with a new key resets it, so the steps must
        // run in exactly this order.
        sha256_HMAC.init(shaSecretKey);
        byte[] digestBytes = sha256_HMAC.doFinal(date.getBytes(StandardCharsets.UTF_8));
        
        shaSecretKey = new SecretKeySpec(digestBytes, "HmacSHA256");
        sha256_HMAC.init(shaSecretKey);
        digestBytes = sha256_HMAC.doFinal(awsRegion.getBytes(StandardCharsets.UTF_8));
        
        shaSecretKey = new SecretKeySpec(digestBytes, "HmacSHA256");
        sha256_HMAC.init(shaSecretKey);
        digestBytes = sha256_HMAC.doFinal(serviceName.getBytes(StandardCharsets.UTF_8));
        
        shaSecretKey = new SecretKeySpec(digestBytes, "HmacSHA256");
        sha256_HMAC.init(shaSecretKey);
        digestBytes = sha256_HMAC.doFinal("aws4_request".getBytes(StandardCharsets.UTF_8));
        
        shaSecretKey = new SecretKeySpec(digestBytes, "HmacSHA256");
        sha256_HMAC.init(shaSecretKey);
        digestBytes = sha256_HMAC.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
        
        return digestToString(digestBytes);
    }

    @Override
    public void setAuthInfo ( HashMap<String, String> headers, StringBuilder queryParams ) throws Exception {
        
        URL reqURL = new URL(this.url);
        ArrayList<Object[]> awsHeaders = getAWSSignatureHeaders(this.accessKey, this.secretKey, this.region, this.serviceName, this.sessionToken, reqURL.getHost(), this.urlMethod, reqURL.getPath().isEmpty() ? "/" : reqURL.getPath(), getCanonicalQueryString(reqURL.getQuery()));
        // Every generated header, including Authorization, is copied into the caller's map and
        // overwrites any earlier value under the same name.
        for ( Object[] header : awsHeaders ) {
            headers.put(header[0].toString(), header[1].toString());
        }
    }
    
    /**
     * Splits the raw query on '&', drops empty pieces and treats a piece without '=' as a key with
     * an empty value. It encodes both parts, sorts by key then value, and rejoins them with '&';
     * for example, "b=2&a=1&c" becomes "a=1&b=2&c=".
     */
    private static String getCanonicalQueryString ( String query ) throws UnsupportedEncodingException {
        
        if ( query == null || query.isEmpty() ) {
            return "";
        }
        ArrayList<String[]> params = new ArrayList<>();
        for ( String param : query.split("&") ) {
            if ( param.isEmpty() ) {
                continue;
            }
            int idx = param.indexOf('=');
            String key = idx < 0 ? param : param.substring(0, idx);
            String value = idx < 0 ? "" : param.substring(idx + 1);
            params.add(new String[]{awsEncode(key), awsEncode(value)});
        }
        // Using the encoded value as a tie-break puts repeated keys in a fixed order, so a=2&a=1
        // is signed as a=1&a=2.
        params.sort(Comparator.comparing((String[] p) -> p[0]).thenComparing(p -> p[1]));
        StringBuilder canonicalQuery = new StringBuilder();
        for ( String[] param : params ) {
            if ( canonicalQuery.length() > 0 ) {
                canonicalQuery.append("&");
            }
            canonicalQuery.append(param[0]).append("=").append(param[1]);
        }
        return canonicalQuery.toString();
    }
    
    /**
     * Decodes first so already percent-encoded input is not encoded twice, then re-encodes as
     * UTF-8. URLEncoder's form output is adjusted: '+' becomes %20, '*' becomes %2A and %7E
     * becomes a literal '~'. For example, "a b*~" becomes "a%20b%2A~".
     */
    private static String awsEncode ( String value ) throws UnsupportedEncodingException {
        return URLEncoder.encode(URLDecoder.decode(value, "UTF-8"), "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
    
    private ArrayList<Object[]> getAWSSignatureHeaders ( String accessKey, String secretKey, String awsRegion, String serviceName, String sessionToken, String host, String urlMethod, String canonicalURL, String canonicalQueryString ) throws NoSuchAlgorithmException, InvalidKeyException {

        boolean hasSessionToken = (sessionToken != null && !sessionToken.isEmpty());
        
        // Only an empty body is hashed, and the three base header names are listed in sorted order
        // to match the order in which they are added below.
        String payload = "";
        String signedHeaders = "host;x-amz-content-sha256;x-amz-date";
        
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[]digestBytes = md.digest(payload.getBytes(StandardCharsets.UTF_8));
        String hashedPayload = digestToString(digestBytes);
        // A single Date feeds both the day stamp and the full timestamp, so the two always agree
        // on the day.
        Date currentDate = new Date();
        
        DateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd");
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = dateTimeFormat.format(currentDate);
        
        dateTimeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The trailing Z marks the GMT-formatted yyyyMMdd'T'HHmmss value as UTC, the form used in
        // x-amz-date and the string to sign.
        String timeStampISO8601 = dateTimeFormat.format(currentDate) + "Z";
        
        // The credential scope appears both in the string to sign and after the access key in the
        // Authorization header.
        String scope = date +"/"+awsRegion+"/"+serviceName+"/aws4_request";
        
        ArrayList<Object[]> awsHeaders = new ArrayList<>();
        awsHeaders.add(new Object[]{"host",host.trim()});
        awsHeaders.add(new Object[]{"x-amz-content-sha256",hashedPayload.trim()});
        awsHeaders.add(new Object[]{"x-amz-date",timeStampISO8601.trim()});
        
        // x-amz-security-token sorts after x-amz-date, so appending it last keeps both the header
        // list and signedHeaders in name order.
        if ( hasSessionToken ) {
            awsHeaders.add(new Object[]{"x-amz-security-token", sessionToken});
            signedHeaders = signedHeaders + ";x-amz-security-token";
        }
        
        String canonicalString = getCanonicalRequestForAWS( urlMethod, canonicalURL, canonicalQueryString, awsHeaders, signedHeaders, hashedPayload );
        
        // The digest can be reused because MessageDigest.digest resets it after each call.
        digestBytes = md.digest(canonicalString.getBytes(StandardCharsets.UTF_8));
        String hashedCanonicalString = digestToString(digestBytes);
        
        String stringToSign = "AWS4-HMAC-SHA256"+"\n"+timeStampISO8601+"\n"+scope+"\n"+hashedCanonicalString;
        String signature = generateSignature(secretKey, date, awsRegion, serviceName, stringToSign);
        String authHeader = "AWS4-HMAC-SHA256"+" Credential="+accessKey+"/"+scope+", SignedHeaders="+signedHeaders+", Signature="+signature;
        
        // Authorization is added only after signing, so it is not part of the canonical headers it
        // signs.
        awsHeaders.add(new Object[]{"Authorization",   authHeader });
        return awsHeaders;
        
    }
    
}
