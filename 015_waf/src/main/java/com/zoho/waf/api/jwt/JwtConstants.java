package com.zoho.waf.api.jwt;

/**
 * Names used in the JWT system auth tokens.
 */
public class JwtConstants {

	public static final String TYPE = "typ";
	public static final String ALGORITHM = "alg";
	public static final String JWT = "JWT";

	public static final String ISSUER = "iss";
	public static final String SUBJECT = "sub";
	public static final String AUDIENCE = "aud";
	public static final String ISSUED_AT = "iat";
	public static final String CLIENT_ID = "cid";
	public static final String DC_NAME = "dc";

	/**
	 * Signing algorithms: the name written in the token header and the JCA signature algorithm.
	 */
	public enum Algorithm {
		RS256("RS256", "SHA256withRSA"),
		MD5("MD5", "MD5withRSA");

		private final String name;
		private final String signatureAlgorithm;

		Algorithm(String name, String signatureAlgorithm) {
			this.name = name;
			this.signatureAlgorithm = signatureAlgorithm;
		}

		public String getName() {
			return name;
		}

		public String getSignatureAlgorithm() {
			return signatureAlgorithm;
		}
	}
}
