package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The rule of one URL of the security filter: {@code <url path="" max-upload-size="KB" max-part-header-size=""
 * parts="true" response-payload-encryption="true">} with its {@code <file>} upload rules.
 */
public class ActionRule {

	private final String path;
	private final long maxUploadSizeInKB;
	private final int maxPartHeaderSize;
	private final boolean partsConfiguredForMultipart;
	private final boolean responsePayloadEncryptionEnabled;
	private final List<UploadFileRule> uploadFileRuleList = new ArrayList<>();

	public ActionRule(Element urlElement) {
		this.path = urlElement.getAttribute("path");
		this.maxUploadSizeInKB = SecurityUtil.isValid(urlElement.getAttribute("max-upload-size")) ? Long.parseLong(urlElement.getAttribute("max-upload-size")) : -1;
		this.maxPartHeaderSize = SecurityUtil.isValid(urlElement.getAttribute("max-part-header-size")) ? Integer.parseInt(urlElement.getAttribute("max-part-header-size")) : -1;
		this.partsConfiguredForMultipart = Boolean.parseBoolean(urlElement.getAttribute("parts"));
		this.responsePayloadEncryptionEnabled = Boolean.parseBoolean(urlElement.getAttribute("response-payload-encryption"));
		NodeList files = urlElement.getElementsByTagName("file");
		for (int i = 0; i < files.getLength(); i++) {
			uploadFileRuleList.add(new UploadFileRule((Element) files.item(i)));
		}
	}

	public String getPath() {
		return path;
	}

	public UploadFileRule getUploadFileRule(Object fieldName) {
		for (UploadFileRule rule : uploadFileRuleList) {
			if (rule.getFieldName().equals(fieldName)) {
				return rule;
			}
		}
		return null;
	}

	public List<UploadFileRule> getUploadFileRuleList() {
		return uploadFileRuleList;
	}

	public boolean isPartsConfiguredForMultipart() {
		return partsConfiguredForMultipart;
	}

	public int getMaxPartHeaderSize() {
		return maxPartHeaderSize;
	}

	public long getMaxUploadSizeInKB() {
		return maxUploadSizeInKB;
	}

	public boolean isFileUploadMaxSizeExceeded(int uploadedSizeInKB) {
		return maxUploadSizeInKB > 0 && uploadedSizeInKB > maxUploadSizeInKB;
	}

	public boolean isResponsePayloadEncryptionEnabled() {
		return responsePayloadEncryptionEnabled;
	}
}
