/*
 * Authenticates and authorizes service-to-service calls carrying a signed system auth token.
 * authenticate pulls the token from the request headers, parses it, checks its age, fetches the
 * issuer's public key, verifies the RSA signature and stores a SystemPrincipal on the request;
 * authorize later reads that principal and checks the rule, permissions, audience and caller
 * address. Token lookup, key lookup and isAllowed are package-private hooks that subclasses
 * override, so authenticate and authorize fix the order of steps while subclasses vary where
 * values come from.
 */
package com.zoho.waf.api.auth;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFSystemAuthUtil;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.jwt.RSAAlgorithm;
import com.zoho.waf.api.protection.AuthenticationRule;
import com.zoho.waf.api.protection.AuthorizationRule;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.WAFCommonUtil;

import java.security.Principal;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Hex;

public class WAFIntraDCSystemAuthProvider implements AuthenticationProvider, AuthorizationProvider {

	private static final Logger LOGGER = Logger.getLogger(WAFIntraDCSystemAuthProvider.class.getName());
	private final static String WAF_SYSTEM = "waf_system";
	private static Hex hexCodec = new Hex();
	private static final long DEFAULT_TOKEN_EXPIRY_TIME = 10*60*1000;
	private final static String AUTHORIZATION = "Authorization";
	private final static String SYSTEM_AUTHORIZATION = "ZS-SystemAuthorization";



	@Override
	public boolean authenticate(AuthenticationRule authenticationRule, AuthenticateAPI input) throws APIValidationException {
		// Inputs other than HTTP requests skip every check and return false.
		if (input instanceof HttpRequestDefinition) {
			HttpRequestDefinition request = (HttpRequestDefinition) input;
			String iscToken = getSystemAuthTokenFromInput(request);
			if (iscToken == null) {
				LOGGER.log(Level.SEVERE, "System auth token not found ");
				throw new APIValidationException(APIValidationErrorCode.SYSTEM_AUTH_TOKEN_NOT_FOUND);
			}
			SystemAuthToken token = new SystemAuthToken(iscToken);
			// isValid must run before the expiry and key steps, since it fills the payload they
			// read.
			if (!token.isValid()) {
				LOGGER.log(Level.SEVERE, "System auth token is not valid ");
				throw new APIValidationException(APIValidationErrorCode.INVALID_SYSTEM_AUTH_TOKEN);
			}

			//Token Validation
			boolean isValid = false;
			boolean isExpired = isExpiredToken(token);
			if (isExpired) {
				LOGGER.log(Level.SEVERE, "System auth token is expired ");
				throw new APIValidationException(APIValidationErrorCode.SYSTEM_AUTH_TOKEN_EXPIRED);
			}

			String pubKeyStr = getServicePublicKey(request, token);
			if (pubKeyStr == null) {
				LOGGER.log(Level.SEVERE, "System auth public key not found ");
				throw new APIValidationException(APIValidationErrorCode.SYSTEM_AUTH_PUBLIC_KEY_NOT_FOUND);
			}

			try {
				// A signature that does not match leaves isValid false and returns false, while an
				// exception from key decoding or verification becomes
				// SYSTEM_AUTH_VALIDATION_FAILED.
				boolean check =  verify(pubKeyStr, token);
				if (check) {
					// The principal set here is what authorize later reads through
					// getUserPrincipal, so authenticate must run before authorize.
					SystemPrincipal systemPrincipal = new SystemPrincipal(token, token.getPayload().getClientId(), token.getIssuer());
					((AuthenticateAPI) request).setUserPrincipal(systemPrincipal);
					isValid = true;
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "System auth token validation failed. Exception {0}", e.getMessage());
				throw new APIValidationException(APIValidationErrorCode.SYSTEM_AUTH_VALIDATION_FAILED);
			}

			if (isValid) {
				return true;
			}

		}
		LOGGER.log(Level.SEVERE, "System auth token validation failed");
		return false;
	}

	String getServicePublicKey(HttpRequestDefinition request,
			SystemAuthToken token) {
		return WAFSystemAuthUtil.getServicePublicKey(token.getIssuer(), null);
	}

	String getSystemAuthTokenFromInput(HttpRequestDefinition request) {
		// The ZS-SystemAuthorization header wins over Authorization; only a value whose scheme is
		// SystemAuth yields a credential, and any other scheme gives null.
		String authorizationValue = request.getHeader(SYSTEM_AUTHORIZATION);
		if(authorizationValue == null) {
			authorizationValue = request.getHeader(AUTHORIZATION);
		}
		if(WAFCommonUtil.isValid(authorizationValue)) {
			AuthHeader authHeader = new AuthHeader(authorizationValue);
			if("SystemAuth".equals(authHeader.getScheme())) { //No I18N
				return authHeader.getCredential();
			}
		}
		return null;
	}

	protected boolean verify(String pubKeyStr, SystemAuthToken token) throws Exception {
		// The stored key is hex text of X.509-encoded public key bytes, and the signature is
		// checked over the "header.payload" string.
		byte[] pubKeyBytes = (byte[])hexCodec.decode(pubKeyStr);
		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pubKeyBytes);
		PublicKey publicKey = WAFSystemAuthUtil.getKeyFactory().generatePublic(pubKeySpec);
		RSAAlgorithm alg = new RSAAlgorithm(publicKey);
		return alg.verify(token.getSignature(), token.getHeaderWithPayload(),WAFSystemAuthUtil.getTokenVerificationAlgorithm());
	}

	private boolean isExpiredToken(SystemAuthToken token) {
		// The absolute difference also rejects tokens dated too far ahead: with a 600000 ms limit,
		// an issuedAt 700000 ms in the past or future counts as expired, while 300000 ms either
		// way passes; issuedAt is compared as milliseconds.
		long diffTime = Math.abs(System.currentTimeMillis() - token.getIssuedAt());
		if (diffTime > WAFSystemAuthUtil.getTokenExpiryTime()) {
			LOGGER.log(Level.WARNING, "System auth token generated time : {0}, expiry time : {1}, diff time : {2}", new Object[]{token.getIssuedAt(), WAFSystemAuthUtil.getTokenExpiryTime(), diffTime});
			return true;
		}
		return false;
	}

	@Override
	public boolean authorize(AuthorizationRule authorizationRule, AuthenticateAPI input,WAFAppHttpAPI httpAP) {
		if (input instanceof HttpRequestDefinition) {
			Principal principal = input.getUserPrincipal();
			if(principal != null) {
				// The rule must name the SYSTEM principal type, and authentication must have
				// stored a SystemPrincipal.
				if (PRINCIPAL_TYPE.SYSTEM.name().equals(authorizationRule.getPrincipal()) && (principal instanceof SystemPrincipal)) {
					if (isAllowed(authorizationRule, principal)) {
						// After the permission checks, the caller's remote address must equal the
						// principal's system ID; there is no development-mode bypass here.
						if (((HttpRequestDefinition) input).getRemoteAddr().equals(((SystemPrincipal)principal).getSystemID())) {
							return true;
						}
					} else {
						return  false;
					}
				}
			}
		}
		return false;
	}

	boolean isAllowed(AuthorizationRule authorizationRule, Principal principal) {
		//Check permission
		List<String> permissions = authorizationRule.getPermissions();
		// With permissions ["svcA"], a principal whose remote service name is svcA passes this
		// check, as does any principal when "all" is listed.
		if (permissions.contains("all") || permissions.contains(((SystemPrincipal) principal).getRemoteServiceName())) {
			Token token = ((WAFPrincipal) principal).getToken();
			String audience = ((SystemAuthToken)token).getPayload().getAudience();
			// A present audience must equal the running WAF application's name; if the agent
			// cannot provide that name, access is denied.
			if (audience != null) {
				String appName = null;
				try {
					appName = WAFAgentProxy.getInstance().getWAFApp().getName();
				} catch (WAFAgentException ex) {
					return false;
				}
				return audience.equals(appName);
			} else {
				return true; // tokens without an audience are accepted
			}
		} else {
			return false;
		}
	}

	@Override
	public String getProviderName() {
		return WAF_SYSTEM;
	}

}
