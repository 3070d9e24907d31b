package com.zoho.waf.api.jwt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Builds a JWT (header and claims) and signs it: base64url(header).base64url(payload).signature
 */
public class JwtGenerator {

	private final JwtConstants.Algorithm algorithm;
	private final JwtHeader header;
	private final JwtPayload payload;

	private JwtGenerator(JwtConstants.Algorithm algorithm, JSONObject payload) {
		this.algorithm = algorithm;
		this.header = new JwtHeader(new JSONObject().put(JwtConstants.ALGORITHM, algorithm.getName()).put(JwtConstants.TYPE, JwtConstants.JWT));
		this.payload = new JwtPayload(payload);
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public JwtHeader getHeader() {
		return header;
	}

	public JwtPayload getPayload() {
		return payload;
	}

	public String sign(RSAAlgorithm rsaAlgorithm) throws GeneralSecurityException {
		String content = encode(header.toJSON()) + "." + encode(payload.toJSON());
		return content + "." + rsaAlgorithm.sign(content, algorithm.getSignatureAlgorithm());
	}

	private static String encode(JSONObject json) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static class Builder {

		private JwtConstants.Algorithm algorithm = JwtConstants.Algorithm.RS256;
		private final JSONObject claims = new JSONObject();

		public Builder setAlgorithm(JwtConstants.Algorithm algorithm) {
			this.algorithm = algorithm;
			return this;
		}

		public Builder setIssuer(String issuer) {
			return claim(JwtConstants.ISSUER, issuer);
		}

		public Builder setSubject(String subject) {
			return claim(JwtConstants.SUBJECT, subject);
		}

		public Builder setAudience(String audience) {
			return claim(JwtConstants.AUDIENCE, audience);
		}

		public Builder setIssuedAt(long issuedAt) {
			return claim(JwtConstants.ISSUED_AT, issuedAt);
		}

		public Builder setClientId(String clientId) {
			return claim(JwtConstants.CLIENT_ID, clientId);
		}

		public Builder setDcName(String dcName) {
			return claim(JwtConstants.DC_NAME, dcName);
		}

		private Builder claim(String name, Object value) {
			claims.put(name, value);
			return this;
		}

		public JwtGenerator build() {
			return new JwtGenerator(algorithm, claims);
		}
	}
}
