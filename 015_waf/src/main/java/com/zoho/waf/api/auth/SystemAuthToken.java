/*
 * Wraps a raw dot-separated system auth token and, when validated, parses its header and payload
 * from base64url JSON and keeps the signature text. Header, payload and signature stay null until
 * isValid parses them, so callers must validate before reading them or the issuer.
 */
package com.zoho.waf.api.auth;

import com.zoho.waf.api.jwt.JwtHeader;
import com.zoho.waf.api.jwt.JwtPayload;
import com.zoho.waf.util.EncodeUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SystemAuthToken implements Token {

	private static final Logger LOGGER = Logger.getLogger(SystemAuthToken.class.getName());
	private String iscToken;
	private JwtHeader header;
	private JwtPayload payload;
	private String signature;

	public SystemAuthToken(String iscToken) {
		this.iscToken = iscToken;
	}

	@Override
	public String getValue() {
		return iscToken;
	}

	public JwtHeader getHeader() {
		return header;
	}

	public JwtPayload getPayload() {
		return payload;
	}

	public String getSignature() {
		return signature;
	}

	String getIssuer() {
		return payload != null ? payload.getIssuer() : null;
	}

	long getIssuedAt() {
		return payload != null ? payload.getIssuedAt() : null;
	}

	String getHeaderWithPayload() {
		// Returns the signing input, for example "h.p" for the token "h.p.s".
		String tokens[] = iscToken.split("\\.");
		return tokens[0] + "." + tokens[1];
	}

	@Override
	public boolean isValid() {
		try {
			String tokens[] = iscToken.split("\\.");
			// String.split drops trailing empty parts, so "h.p." yields two parts and is rejected,
			// as is any token with extra dots.
			if(tokens.length != 3) {
				return false;
			}
			header = new JwtHeader(new JSONObject(EncodeUtil.base64UrlDecodeAsString(tokens[0])));
			payload = new JwtPayload(new JSONObject(EncodeUtil.base64UrlDecodeAsString(tokens[1])));
			signature = tokens[2].trim();

			return header.getType().equals("JWT") ? true : false;
		} catch(Exception ex) {
			LOGGER.log(Level.WARNING, "ISC token is invalid : {0}", ex.getMessage());
			return false;
		}
	}
}
