package com.zoho.waf.api.protection;

import com.zoho.waf.api.captcha.Captcha;
import com.zoho.waf.api.captcha.CaptchaProvider;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Captcha protection validates given captcha text and digest is valid. 
 * </p>
 * Validates Captcha Digest and Captcha text. If captcha text matches with 
 * captcha digest then validation success.
 * 
 * @see CaptchaProtectionRule
 */
public class CaptchaProtectionValidator extends APIProtectionValidator {
	/**
	 * Logger instance of CaptchaProtectionValidator
	 */
	private static final Logger LOGGER = Logger.getLogger(CaptchaProtectionValidator.class.getName());
	/**
	 * HTTP API Definition object for which captcha protection is applied 
	 */
	private HttpAPIDefinition request;
	
	/**
	 * Captcha Protection Validator instance is created with given parameters.
	 * @param rule Protection Rule for which validator is created
	 * @param apiDefinition HTTP API Definition object 
	 */
	public CaptchaProtectionValidator(CaptchaProtectionRule rule, HttpAPIDefinition apiDefinition) {
		super(rule, apiDefinition);
		this.request = apiDefinition;
	}
	
	@Override
	public boolean checkProtection() throws APIValidationException {
		// captcha_digest is the key of the cached captcha. A missing digest throws, while a wrong
		// answer for a known digest only returns false.
		String digest = request.getParameter("captcha_digest");
		if(digest == null) {
			LOGGER.log(Level.SEVERE, "captcha digest not found. Http API : {0}, Method : {1}, Remote IP : {2}", 
					new Object[]{request.getPath(), request.getMethod(), request.getRemoteAddr()});
			throw new APIValidationException(APIValidationErrorCode.CAPTCHA_DIGEST_NOT_FOUND);
		}
		Captcha captcha = CaptchaProvider.getCaptchaFromCache(digest);
		if(captcha != null) {
			CaptchaProvider captchaProvider = captcha.getCaptchaProvider();
			// reCAPTCHA providers read the answer from g-recaptcha-response; every other provider
			// type reads captcha_text. A missing answer is passed to verifyCaptcha as null.
			String userResponse = captchaProvider.getType().equals(CaptchaProvider.CAPTCHA_PROVIDER.RECAPTCHA) ? request.getParameter("g-recaptcha-response") : request.getParameter("captcha_text");
			if(captchaProvider.verifyCaptcha(captcha, userResponse)) {
				return true;
			}
			return false;
		} else {
			// A digest with no cached captcha is logged with its value and rejected by exception.
			LOGGER.log(Level.SEVERE, "Invalid captcha digest:{0}. Http API : {1}, Method : {2}, Remote IP : {3}", 
					new Object[]{digest, request.getPath(), request.getMethod(), request.getRemoteAddr()});
			throw new APIValidationException(APIValidationErrorCode.INVALID_CAPTCHA_DIGEST);
		}
	}
}
