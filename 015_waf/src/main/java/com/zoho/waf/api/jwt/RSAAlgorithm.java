package com.zoho.waf.api.jwt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

/**
 * RSA signing (with a private key) and verification (with a public key) of the JWT signing input
 * ("header.payload"); signatures are base64url without padding.
 */
public class RSAAlgorithm {

	private final Key key;

	public RSAAlgorithm(Key key) {
		this.key = key;
	}

	public String sign(String content, String signatureAlgorithm) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(signatureAlgorithm);
		signature.initSign((PrivateKey) key);
		signature.update(content.getBytes(StandardCharsets.UTF_8));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
	}

	public boolean verify(String signatureValue, String content, String signatureAlgorithm) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(signatureAlgorithm);
		signature.initVerify((PublicKey) key);
		signature.update(content.getBytes(StandardCharsets.UTF_8));
		byte[] signatureBytes;
		try {
			signatureBytes = Base64.getUrlDecoder().decode(signatureValue);
		} catch (IllegalArgumentException e) {
			return false;
		}
		return signature.verify(signatureBytes);
	}
}
