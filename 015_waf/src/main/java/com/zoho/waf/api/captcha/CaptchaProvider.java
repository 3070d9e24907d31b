package com.zoho.waf.api.captcha;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

/**
 * Generates CAPTCHA challenges, keeps them by digest for a while and verifies the user's answer.
 * JCAPTCHA: the WAF's own text challenge, answered once. RECAPTCHA: the user's response token is checked with the
 * reCAPTCHA verification endpoint, using the secret of the system property waf.recaptcha.secret.
 */
public class CaptchaProvider {

	private static final Logger LOGGER = Logger.getLogger(CaptchaProvider.class.getName());
	private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final int CAPTCHA_LENGTH = 6;
	private static final String RECAPTCHA_VERIFY_URL = "https://www.google.com/recaptcha/api/siteverify";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Cache<String, Captcha> CAPTCHA_CACHE = Caffeine.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).maximumSize(100000).build();

	public enum CAPTCHA_PROVIDER {
		JCAPTCHA, RECAPTCHA
	}

	private final CAPTCHA_PROVIDER type;

	private CaptchaProvider(CAPTCHA_PROVIDER type) {
		this.type = type;
	}

	public CAPTCHA_PROVIDER getType() {
		return type;
	}

	public static Captcha generateCAPTCHA(CAPTCHA_PROVIDER type) {
		StringBuilder text = new StringBuilder(CAPTCHA_LENGTH);
		if (type == CAPTCHA_PROVIDER.JCAPTCHA) {
			for (int i = 0; i < CAPTCHA_LENGTH; i++) {
				text.append(CAPTCHA_CHARS.charAt(RANDOM.nextInt(CAPTCHA_CHARS.length())));
			}
		}
		byte[] digestBytes = new byte[16];
		RANDOM.nextBytes(digestBytes);
		Captcha captcha = new Captcha(new CaptchaProvider(type), text.toString(), Hex.encodeHexString(digestBytes));
		CAPTCHA_CACHE.put(captcha.getCaptchaDigest(), captcha);
		return captcha;
	}

	public static Captcha getCaptchaFromCache(String digest) {
		return digest != null ? CAPTCHA_CACHE.getIfPresent(digest) : null;
	}

	public boolean verifyCaptcha(Captcha captcha, String userResponse) {
		if (userResponse == null) {
			return false;
		}
		// a challenge is answered once, right or wrong
		CAPTCHA_CACHE.invalidate(captcha.getCaptchaDigest());
		if (type == CAPTCHA_PROVIDER.JCAPTCHA) {
			return captcha.getCaptchaString().equalsIgnoreCase(userResponse.trim());
		}
		return verifyReCaptcha(userResponse);
	}

	private boolean verifyReCaptcha(String userResponse) {
		String secret = System.getProperty("waf.recaptcha.secret");
		if (secret == null) {
			LOGGER.log(Level.SEVERE, "reCAPTCHA secret is not configured (waf.recaptcha.secret)");
			return false;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(RECAPTCHA_VERIFY_URL).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			String body = "secret=" + URLEncoder.encode(secret, "UTF-8") + "&response=" + URLEncoder.encode(userResponse, "UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = connection.getInputStream()) {
				JSONObject result = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				return result.optBoolean("success", false);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "reCAPTCHA verification failed: {0}", e.getMessage());
			return false;
		}
	}
}
