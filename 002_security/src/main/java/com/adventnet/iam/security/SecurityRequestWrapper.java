package com.adventnet.iam.security;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

/**
 * The request as the security filter validates it: its URL rule, the multipart parameters and parts read for
 * validation, and the bookkeeping of its uploads.
 */
public class SecurityRequestWrapper extends HttpServletRequestWrapper {

	/** Upload count of one field against its rule. */
	public static class FileUploadTracker {
		public final UploadFileRule fileRule;
		public int count;
		public boolean lowerLimitSatisfied;
		public final List<UploadedFileItem> fileItemsBelowLowerLimit = new ArrayList<>();

		public FileUploadTracker(UploadFileRule fileRule) {
			this.fileRule = fileRule;
		}
	}

	private final ActionRule urlActionRule;
	private final Map<String, List<String>> multiPartPostParams;
	private int uploadedFilesSizeInBytes;
	Map<String, List<UploadedFilePart>> paramToPartsMap;

	public SecurityRequestWrapper(HttpServletRequest request, ActionRule urlActionRule, Map<String, List<String>> multiPartPostParams) {
		super(request);
		this.urlActionRule = urlActionRule;
		this.multiPartPostParams = multiPartPostParams;
		setAttribute("urlrule", urlActionRule);
		SecurityUtil.setCurrentRequest(this);
	}

	public ActionRule getURLActionRule() {
		return urlActionRule;
	}

	public Collection<Part> getPartsForValidation() {
		try {
			return getParts();
		} catch (IOException | ServletException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A parameter of the query or form, or of the multipart body once parsed. */
	public String getParameterForValidation(String name) {
		List<String> values = multiPartPostParams != null ? multiPartPostParams.get(name) : null;
		return values != null && !values.isEmpty() ? values.get(0) : getParameter(name);
	}

	public int getUploadedFilesSizeInBytes() {
		return uploadedFilesSizeInBytes;
	}

	void addUploadedFileSize(int bytes) {
		uploadedFilesSizeInBytes += bytes;
	}

	/**
	 * Counts an upload against its rule.
	 * @throws IAMSecurityException MORE_THAN_MAX_OCCURANCE when the field has more files than its rule allows
	 */
	public void validateNumberOfUploads(UploadedFileItem fileItem, UploadFileRule uploadRule, Map<String, FileUploadTracker> fileUploadRecord) {
		FileUploadTracker tracker = fileUploadRecord.computeIfAbsent(uploadRule.getFieldName(), name -> new FileUploadTracker(uploadRule));
		tracker.count++;
		if (tracker.count > uploadRule.getMaxOccurrences()) {
			throw new IAMSecurityException("MORE_THAN_MAX_OCCURANCE", getRequestURI(), getRemoteAddr(), getHeader("Referer"), uploadRule.getFieldName(), uploadRule);
		}
		tracker.lowerLimitSatisfied = tracker.count >= uploadRule.getMinOccurrences();
		if (tracker.lowerLimitSatisfied) {
			tracker.fileItemsBelowLowerLimit.clear();
		} else {
			tracker.fileItemsBelowLowerLimit.add(fileItem);
		}
	}
}
