/*
 * Builds the credentials a service attaches to inter-service and inter-DC calls: either a signed
 * JWT or an older hyphen-joined string that carries a timestamp and a hex MD5withRSA signature.
 * The public token methods all lead into the five-argument generateSystemAuthToken, which picks
 * the system or inter-DC private key, fills the JWT claims and signs with RSAAlgorithm. Both keys,
 * the RSA KeyFactory and the DC name are static fields filled on first use, from SAS configuration
 * first and then from local files or system properties. loadConfiguration sets the static expiry,
 * the verification algorithm and the flag that makes getSignature choose JWT over the older
 * format.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.api.jwt.JwtConstants;
import com.zoho.waf.api.jwt.JwtGenerator;
import com.zoho.waf.api.jwt.RSAAlgorithm;
import com.zoho.waf.internal.util.SASConfigUtil;
import com.zoho.waf.util.AccountsImplUtil;
import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.ConfigLocationUtil;
import com.zoho.waf.util.HashUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Util Class to generate the signature for interservice communication
 */
public final class WAFSystemAuthUtil {

    private static final Logger LOGGER = Logger.getLogger(WAFSystemAuthUtil.class.getName());

    /**
     * Created on the first getKeyFactory call and reused after that; getPrivateKeyInstance does
     * not use it.
     */
    private static KeyFactory keyFactory = null;
    /**
     * Resolved once by getCurrentDCLocation; it stays null if no source gives a value, and then it
     * is looked up again on the next call.
     */
    private static String dcName = null;

    /**
     * Each key is cached after it first loads; a key that is not configured stays null, so its
     * sources are read again on every token request.
     */
    private static PrivateKey systemAuthKey;
    private static PrivateKey dcAuthKey;

    /**
     * In milliseconds: 10 * 60 * 1000 = 600000, which is ten minutes, until loadConfiguration
     * finds isc.signature.expiry.time; this class only exposes it through getTokenExpiryTime.
     */
    private static long tokenExpiryTime = 10 * 60 * 1000;
    /**
     * Null until loadConfiguration runs; that method always sets it and falls back to MD5withRSA.
     */
    private static String tokenVerificationAlg;
    /**
     * Defaults to false; when true, getSignature returns a JWT instead of the older hyphen-joined
     * signature.
     */
    static boolean jwtSystemAuthGenerationEnabled;

    /**
     * Generates the system auth token for the current service.
     *
     * @return String the signature for interservice communication.
     */
    public static String generateSystemAuthToken() throws WAFAgentException {
        return generateSystemAuthToken(null);
    }

    /**
     * Generates the system auth token for the current service, addressed to the given remote service.
     *
     * @return String the signature for interservice communication.
     */
    public static String generateSystemAuthToken(String remoteServiceName) throws WAFAgentException {
        // The issuer is the running WAF app's name, the subject is the empty string and the
        // algorithm is RS256, signed with the system key rather than the inter-DC key; a null
        // remote name leaves the audience out.
        return generateSystemAuthToken(WAFAgentProxy.getInstance().getWAFApp().getName(), remoteServiceName, "", JwtConstants.Algorithm.RS256, false);
    }

    /**
     * Generates a signed JWT system auth token.
     *
     * @return String the signature for interservice communication.
     */
    public static String generateSystemAuthToken(String currentServiceName,String remoteServiceName,String data,JwtConstants.Algorithm algorithm,boolean isInterDC) throws WAFAgentException {
        // Throws SYSTEM_AUTH_KEY_NOT_CONFIGURED when no key source gives a value, before any claim
        // is built; key parsing or file errors come out earlier as
        // SYSTEM_AUTH_KEY_INITIALIZATION_FAILED.
        PrivateKey privateKey = isInterDC ? getDCAuthKey() : getSystemAuthKey();
        if (privateKey == null) {
            LOGGER.log(Level.WARNING,"System auth private key not configured");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.SYSTEM_AUTH_KEY_NOT_CONFIGURED);
        }
        JwtGenerator.Builder builder = JwtGenerator.newBuilder();
        builder.setAlgorithm(algorithm);
        builder.setIssuer(currentServiceName);
        // The callers in this class pass "" rather than null, so for them the subject claim is set
        // to the empty string.
        if (data != null) {
            builder.setSubject(data);
        }
        if (remoteServiceName != null) {
            builder.setAudience(remoteServiceName);
        }
        long currentTime = System.currentTimeMillis();
        builder.setIssuedAt(currentTime);
        builder.setClientId(CommonUtil.getCurrentAppServerIP());
        // Only inter-DC tokens carry the DC name, and that name may be null if no DC source is
        // configured.
        if (isInterDC) {
            builder.setDcName(getCurrentDCLocation());
        }
        // The signer is built from the private key alone, while the algorithm value goes to the
        // builder.
        RSAAlgorithm alg = new RSAAlgorithm(privateKey);
        try {
            return builder.build().sign(alg);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,"System auth token generation failed. Exception {0}",e.getMessage());
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.SYSTEM_AUTH_TOKEN_GENERATION_FAILED, e);
        }
    }

    /**
     * Token for calls between data centres: issuer and audience are both this app's name, and it
     * uses the inter-DC key and the DC name claim.
     */
    public static String generateDCSystemAuthToken() throws WAFAgentException {
        String appName = WAFAgentProxy.getInstance().getWAFApp().getName();
        return generateSystemAuthToken(appName, appName, "", JwtConstants.Algorithm.RS256, true);
    }

    /**
     * The result depends on jwtSystemAuthGenerationEnabled; only the older format uses the given
     * privateKey, because the JWT path loads the cached system key itself.
     */
    static String getSignature(String serviceName,PrivateKey privateKey) throws WAFAgentException {
        if(jwtSystemAuthGenerationEnabled){
            return generateSystemAuthToken(serviceName, null, "", JwtConstants.Algorithm.MD5, false);
        }else{
            return signOldFormat("", serviceName, privateKey, false);
        }
    }

    /**
     * Older format: signs data followed by the current millis with MD5withRSA and hex-encodes the
     * signature, then joins service, data, time and signature with hyphens, or prefixes the DC
     * name for inter-DC use. The same time string is both signed and embedded in the result.
     */
    private static String signOldFormat(String data, String serviceName, PrivateKey privateKey, boolean isDC) throws WAFAgentException {
        String currentTimeStr = String.valueOf(System.currentTimeMillis());
        // Example: data "abc" at time 12345 signs "abc12345"; when WAFCommonUtil.isValid rejects
        // data, only "12345" is signed.
        String signStr = WAFCommonUtil.isValid(data) ? data + currentTimeStr : currentTimeStr;
        String sStr;
        try {
            Signature rsa = Signature.getInstance("MD5withRSA");
            rsa.initSign(privateKey);
            rsa.update(signStr.getBytes());
            byte[] realSig = rsa.sign();
            // Hex (base16) text, the same encoding that the stored private keys use.
            sStr = HashUtil.base16Encode(realSig);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            LOGGER.log(Level.WARNING,"System auth signature generation failed. Exception {0}",e.getMessage());
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.SYSTEM_AUTH_TOKEN_GENERATION_FAILED, e);
        }
        if (!isDC) {
            return getISCSignatureHash(serviceName, data, currentTimeStr, sStr);
        } else {
            // Example: DC "dc1", service "svc", time 12345 and signature "ab12" give
            // "dc1.svc-12345-ab12"; the data is signed but not included in this form.
            return getCurrentDCLocation() + "." + serviceName + "-" + currentTimeStr + "-" + sStr;
        }
    }


    /**
     * Example: service "svc", data "abc", time 12345 and signature "ab12" give
     * "svc-abc-12345-ab12"; without valid data the result is "svc-12345-ab12".
     */
    private static String getISCSignatureHash(String serviceName, String data, String currentTimeStr, String sStr) {
        if (WAFCommonUtil.isValid(data)) {
            return serviceName + "-" + data + "-" + currentTimeStr + "-" + sStr;
        } else {
            return serviceName + "-" + currentTimeStr + "-" + sStr;
        }
    }


    /**
     * Gets public key of given service.
     *
     * @param serviceName the service name
     * @param keyLabel    the key label
     * @return String the string Public Key.
     */
    public static String getServicePublicKey(String serviceName, String keyLabel) {
        String publicKey = AccountsImplUtil.getServicePublicKey(serviceName, keyLabel);
        return publicKey;
    }

    /**
     * Gets key factory.
     *
     * @return KeyFactory key factory.
     */
    public static KeyFactory getKeyFactory() throws Exception {
        // Created once and then shared by all callers of this getter.
        if (keyFactory == null) {
            keyFactory = KeyFactory.getInstance("RSA");
        }
        return keyFactory;
    }

    /**
     * Gets lazy initialized system auth private key
     *
     * @return PrivateKey of system auth
     */
    private static PrivateKey getSystemAuthKey() throws WAFAgentException {
        if (systemAuthKey == null) {
            systemAuthKey = getSystemAuthPrivateKey();
        }
        return systemAuthKey;
    }

    /**
     * Gets lazy initialized inter DC private key
     *
     * @return PrivateKey of inter DC auth
     */
    private static PrivateKey getDCAuthKey() throws WAFAgentException {
        if (dcAuthKey == null) {
            dcAuthKey = getDCPrivateKey();
        }
        return dcAuthKey;
    }

    /**
     * To return the system auth private key
     *
     * @return PrivateKey of system auth
     * @throws WAFAgentException internal error
     */
    private static PrivateKey getSystemAuthPrivateKey() throws WAFAgentException {
        // Null means no source had a key; generateSystemAuthToken turns that into
        // SYSTEM_AUTH_KEY_NOT_CONFIGURED.
        String privateKeyValue = getSystemAuthPrivateKeyAsString();
        if (privateKeyValue != null) {
            return getPrivateKeyInstance(privateKeyValue);
        }
        return null;
    }

    private static String getSystemAuthPrivateKeyAsString() throws WAFAgentException {
        // Sources are tried in order and the first hit wins: the SAS key
        // internalrequest.privatekey, then waf.agent.secret.key in the default WAF properties
        // file, then the value attribute of the first property element under properties in
        // security-privatekey.xml in the app conf dir.
        String iscPrivateKey = (String) SASConfigUtil.getString("internalrequest.privatekey");
        if (WAFCommonUtil.isValid(iscPrivateKey)) {
            LOGGER.log(Level.FINE,"ISC private key loaded from SAS configuration");
            return iscPrivateKey;
        }

        File defaultWAFProperties = ConfigLocationUtil.getDefaultWAFPropertiesFile();
        if (defaultWAFProperties.exists()) {
            Properties props = WAFCommonUtil.convertFileAsProperties(defaultWAFProperties);
            String propertyValue = props.getProperty("waf.agent.secret.key");
            // Unlike the SAS value, this one is returned whenever it is present, with no isValid
            // check.
            if (propertyValue != null) {
                LOGGER.log(Level.FINE,"ISC private key loaded from the {0}",defaultWAFProperties.getPath());
                return propertyValue;
            }
        }
        File file = new File(ConfigLocationUtil.getAppConfDir(), "security-privatekey.xml");
        if (file.exists()) {
            try {
                Document securityDoc = XMLUtil.parse(file);
                Element securityRootElement = securityDoc.getDocumentElement();
                Element propertiesElement = XMLUtil.getFirstChildElementByTagName(securityRootElement, "properties");
                Element propertyElement = XMLUtil.getFirstChildElementByTagName(propertiesElement, "property");
                String propertyValue = XMLUtil.getAttribute(propertyElement, "value");
                // A missing value attribute ends the search with null, since no source follows
                // this file.
                if (propertyValue == null) {
                    return null;
                }
                LOGGER.log(Level.FINE,"ISC private key loaded from security-privatekey.xml \"{0}\"",file);
                return propertyValue;
            } catch (SAXException | IOException e) {
                LOGGER.log(Level.SEVERE, "Failed to load SystemAuth Private Key from file: {0}", file);
                throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.SYSTEM_AUTH_KEY_INITIALIZATION_FAILED, e);
            }
        }
        return null;
    }

    static PrivateKey getPrivateKeyInstance(String privateKeyStr) throws WAFAgentException {
        try {
            if (privateKeyStr == null) {
                return null;
            }
            // The key text must be hex-encoded PKCS#8 bytes of an RSA private key.
            byte[] privateKeyBytes = HashUtil.base16Decode(privateKeyStr);
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
        } catch (Exception se) {
            LOGGER.log(Level.SEVERE, "Exception Initializing PriVateKey: {0}", new Object[]{se});
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.SYSTEM_AUTH_KEY_INITIALIZATION_FAILED, se);
        }
    }


    /**
     * To return the inter DC private key
     *
     * @return PrivateKey of inter DC auth
     * @throws WAFAgentException internal error
     */
    private static PrivateKey getDCPrivateKey() throws WAFAgentException {
        // Only SAS configuration is read for the inter-DC key; unlike the system key, it has no
        // file fallback.
        String dcPrivatekey = (String) SASConfigUtil.getString("interdc.privatekey");
        if (WAFCommonUtil.isValid(dcPrivatekey)) {
            LOGGER.log(Level.FINE,"Inter DC private key loaded from SAS configuration");
            return getPrivateKeyInstance(dcPrivatekey);
        }
        return null;
    }

    private static String getCurrentDCLocation() {
        // Lookup order: SAS current.dc.location, then SAS region.name, then the JVM system
        // property current.dc.location, which may also be absent.
        if (dcName == null) {
            String currentDCLocation = (String) SASConfigUtil.getString("current.dc.location");
            if (WAFCommonUtil.isValid(currentDCLocation)) {
                dcName = currentDCLocation;
            } else {
                currentDCLocation = (String) SASConfigUtil.getString("region.name");
                if (WAFCommonUtil.isValid(currentDCLocation)) {
                    dcName = currentDCLocation;
                } else {
                    dcName = System.getProperty("current.dc.location");
                }
            }
        }
        return dcName;
    }

    /**
     * Reads the given properties, plus SAS for the verification algorithm; run it before relying
     * on getTokenVerificationAlgorithm, which returns null until then.
     */
    static void loadConfiguration(Properties properties) {
        if (properties.containsKey("isc.signature.expiry.time")) {
            // Long.parseLong throws NumberFormatException for a non-numeric value, and the later
            // settings are then left unread.
            tokenExpiryTime = Long.parseLong(properties.getProperty("isc.signature.expiry.time"));
        }
        // A valid SAS value overrides the properties; if neither source has one, a value set by an
        // earlier call is kept.
        String verifyAlgorithm = (String) SASConfigUtil.getString("signature.verification.algorithm");
        if (WAFCommonUtil.isValid(verifyAlgorithm)) {
            tokenVerificationAlg = verifyAlgorithm;
        } else if (properties.containsKey("signature.verification.algorithm")) {
            tokenVerificationAlg = properties.getProperty("signature.verification.algorithm");
        }
        tokenVerificationAlg = tokenVerificationAlg == null ? "MD5withRSA" : tokenVerificationAlg;
        // An absent key leaves the flag as it was; any value other than a case-insensitive "true"
        // turns it off.
        if (properties.containsKey("enable.jwt.systemauth.token.generation")) {
            jwtSystemAuthGenerationEnabled = "true".equalsIgnoreCase(properties.getProperty("enable.jwt.systemauth.token.generation"));
        }
    }

    public static long getTokenExpiryTime() {
        return tokenExpiryTime;
    }

    public static String getTokenVerificationAlgorithm() {
        return tokenVerificationAlg;
    }

}
