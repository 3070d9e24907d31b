package com.zoho.waf.api.captcha;

/**
 * A CAPTCHA challenge: the text the user must type and the digest the request sends back to name the challenge.
 */
public class Captcha {

	private final CaptchaProvider captchaProvider;
	private final String captchaString;
	private final String captchaDigest;

	Captcha(CaptchaProvider captchaProvider, String captchaString, String captchaDigest) {
		this.captchaProvider = captchaProvider;
		this.captchaString = captchaString;
		this.captchaDigest = captchaDigest;
	}

	public CaptchaProvider getCaptchaProvider() {
		return captchaProvider;
	}

	public String getCaptchaString() {
		return captchaString;
	}

	public String getCaptchaDigest() {
		return captchaDigest;
	}
}
