package com.zoho.waf.api.http;

import com.zoho.waf.api.auth.SessionToken;
import com.zoho.waf.api.auth.Token;
import com.zoho.waf.api.type.HttpAPIDefinition;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;

/**
 * The CSRF token of the WAF: a cookie (named by the agent's client id name) the page echoes back in a body parameter
 * or header. For a signed in user the token is bound to the session: salt-sha256(salt + session token).
 */
public class CSRFTokenUtil {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String SET_COOKIE = "Set-Cookie";

	/**
	 * Sets a new CSRF cookie on the response when the request has none, or has one not bound to its user session.
	 */
	public static void validateAndSetCSRFCookie(String clientIdName, HttpAPIDefinition apiDefinition) {
		String clientID = apiDefinition.getCookie(clientIdName);
		String sessionValue = getSessionValue(apiDefinition);
		if (clientID != null && (sessionValue == null || isUserSessionCSRFToken(apiDefinition, clientID))) {
			return;
		}
		String salt = randomHex(16);
		String token = sessionValue != null ? salt + "-" + hash(salt, sessionValue) : salt;
		apiDefinition.getResponse().addHeader(SET_COOKIE, clientIdName + "=" + token + "; Path=/; Secure; SameSite=Strict");
	}

	/**
	 * @return true when the token was made for the user session the request is authenticated with
	 */
	public static boolean isUserSessionCSRFToken(HttpAPIDefinition apiDefinition, String clientID) {
		String sessionValue = getSessionValue(apiDefinition);
		int separator = clientID.indexOf('-');
		if (sessionValue == null || separator == -1) {
			return false;
		}
		String salt = clientID.substring(0, separator);
		return MessageDigest.isEqual(hash(salt, sessionValue).getBytes(StandardCharsets.UTF_8), clientID.substring(separator + 1).getBytes(StandardCharsets.UTF_8));
	}

	private static String getSessionValue(HttpAPIDefinition apiDefinition) {
		Token token = apiDefinition.getAuthenticatedToken();
		return token instanceof SessionToken ? token.getValue() : null;
	}

	private static String hash(String salt, String sessionValue) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return Hex.encodeHexString(digest.digest((salt + sessionValue).getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String randomHex(int bytes) {
		byte[] random = new byte[bytes];
		RANDOM.nextBytes(random);
		return Hex.encodeHexString(random);
	}
}
