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
			claims.put(JwtConstants.ISSUER, issuer);
			return this;
		}

		public Builder setSubject(String subject) {
			claims.put(JwtConstants.SUBJECT, subject);
			return this;
		}

		public Builder setAudience(String audience) {
			claims.put(JwtConstants.AUDIENCE, audience);
			return this;
		}

		public Builder setIssuedAt(long issuedAt) {
			claims.put(JwtConstants.ISSUED_AT, issuedAt);
			return this;
		}

		public Builder setClientId(String clientId) {
			claims.put(JwtConstants.CLIENT_ID, clientId);
			return this;
		}

		public Builder setDcName(String dcName) {
			claims.put(JwtConstants.DC_NAME, dcName);
			return this;
		}

		public JwtGenerator build() {
			return new JwtGenerator(algorithm, claims);
		}
	}
}
