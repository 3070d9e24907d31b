package com.adventnet.iam.security;

import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * The rule of one parameter (or header): {@code <param name="" regex="" min-len="" max-len="" split=""/>}. A value
 * must match the regex in full and keep within the lengths.
 */
public class ParameterRule {

	private final String paramName;
	private final Pattern pattern;
	private final int minLength;
	private final int maxLength;
	private final Pattern splitPattern;
	boolean storeParameterValue = true;

	public ParameterRule(Element paramElement) {
		this.paramName = paramElement.getAttribute("name");
		this.pattern = SecurityUtil.isValid(paramElement.getAttribute("regex")) ? Pattern.compile(paramElement.getAttribute("regex")) : null;
		this.minLength = SecurityUtil.isValid(paramElement.getAttribute("min-len")) ? Integer.parseInt(paramElement.getAttribute("min-len")) : 0;
		this.maxLength = SecurityUtil.isValid(paramElement.getAttribute("max-len")) ? Integer.parseInt(paramElement.getAttribute("max-len")) : -1;
		this.splitPattern = SecurityUtil.isValid(paramElement.getAttribute("split")) ? Pattern.compile(paramElement.getAttribute("split")) : null;
	}

	public String getParamName() {
		return paramName;
	}

	public boolean isSplitDefined() {
		return splitPattern != null;
	}

	public Pattern getSplitPattern() {
		return splitPattern;
	}

	/**
	 * @return the value, when it keeps the rule
	 * @throws IAMSecurityException LESS_THAN_MIN_LENGTH, MORE_THAN_MAX_LENGTH or PATTERN_NOT_MATCHED
	 */
	public String validateParamValue(SecurityRequestWrapper request, String name, String value, Object multipartValue) {
		String errorCode = null;
		if (value == null || value.length() < minLength) {
			errorCode = "LESS_THAN_MIN_LENGTH";
		} else if (maxLength != -1 && value.length() > maxLength) {
			errorCode = "MORE_THAN_MAX_LENGTH";
		} else if (pattern != null && !pattern.matcher(value).matches()) {
			errorCode = "PATTERN_NOT_MATCHED";
		}
		if (errorCode != null) {
			throw new IAMSecurityException(errorCode, request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"), name, null);
		}
		if (storeParameterValue) {
			request.setAttribute(name, value);
		}
		return value;
	}

	@Override
	public String toString() {
		return "param " + paramName + (pattern != null ? " regex " + pattern : "");
	}
}
