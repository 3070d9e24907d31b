package com.adventnet.iam.security;

import org.w3c.dom.Element;

/**
 * The rule of one upload field of a URL: {@code <file name="" max-size="KB" min-occurrences="" max-occurrences=""
 * mandatory="" allow-empty="" continue-on-error=""/>}.
 */
public class UploadFileRule {

	private final String fieldName;
	private final long maxSizeInKB;
	private final int minOccurrences;
	private final int maxOccurrences;
	private final boolean mandatory;
	private final boolean allowedEmptyFile;
	private final boolean continueOnError;

	public UploadFileRule(Element fileElement) {
		this.fieldName = fileElement.getAttribute("name");
		this.maxSizeInKB = SecurityUtil.isValid(fileElement.getAttribute("max-size")) ? Long.parseLong(fileElement.getAttribute("max-size")) : -1;
		this.minOccurrences = SecurityUtil.isValid(fileElement.getAttribute("min-occurrences")) ? Integer.parseInt(fileElement.getAttribute("min-occurrences")) : 1;
		this.maxOccurrences = SecurityUtil.isValid(fileElement.getAttribute("max-occurrences")) ? Integer.parseInt(fileElement.getAttribute("max-occurrences")) : 1;
		this.mandatory = Boolean.parseBoolean(fileElement.getAttribute("mandatory"));
		this.allowedEmptyFile = Boolean.parseBoolean(fileElement.getAttribute("allow-empty"));
		this.continueOnError = Boolean.parseBoolean(fileElement.getAttribute("continue-on-error"));
	}

	public String getFieldName() {
		return fieldName;
	}

	public long getMaxSizeInKB() {
		return maxSizeInKB;
	}

	public int getMinOccurrences() {
		return minOccurrences;
	}

	public int getMaxOccurrences() {
		return maxOccurrences;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public boolean isAllowedEmptyFile() {
		return allowedEmptyFile;
	}

	public boolean continueOnError() {
		return continueOnError;
	}
}
