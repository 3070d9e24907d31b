package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.HashUtil;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Signs the calls to the WAF server with the intra DC system auth private key of the service:
 * "Authorization: SystemAuth service-time-signature", the signature being the hex of the signed time.
 */
public class IntraDCSystemAuthenticator extends AgentAuthenticator {

	private static final Logger LOGGER = Logger.getLogger(IntraDCSystemAuthenticator.class.getName());

	private final String serviceName;
	private final String algorithm;
	private final String privateKey;
	private PrivateKey key;

	public IntraDCSystemAuthenticator(String serviceName, String algorithm, String privateKey) {
		this.serviceName = serviceName;
		this.algorithm = algorithm;
		this.privateKey = privateKey;
	}

	@Override
	public void authenticate(HttpURLConnection connection) throws WAFAgentException {
		connection.setRequestProperty("Authorization", "SystemAuth " + sign()); //No I18N
	}

	String sign() throws WAFAgentException {
		if (key == null) {
			if (privateKey == null) {
				LOGGER.log(Level.SEVERE, "Intra DC system auth private key not configured");
				throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.SYSTEM_AUTH_KEY_NOT_CONFIGURED);
			}
			key = WAFSystemAuthUtil.getPrivateKeyInstance(privateKey);
		}
		String currentTime = String.valueOf(System.currentTimeMillis());
		try {
			Signature signature = Signature.getInstance(algorithm);
			signature.initSign(key);
			signature.update(currentTime.getBytes(StandardCharsets.UTF_8));
			return serviceName + "-" + currentTime + "-" + HashUtil.base16Encode(signature.sign());
		} catch (GeneralSecurityException e) {
			LOGGER.log(Level.SEVERE, "Intra DC system auth signature generation failed. Exception: {0}", e.getMessage());
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.SYSTEM_AUTH_TOKEN_GENERATION_FAILED, e);
		}
	}
}
