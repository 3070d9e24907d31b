package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

/**
 * The host's hooks into the security filter's upload checks; a host overrides what it decides itself and names its
 * class in the filter's properties (security.provider). The defaults apply the configured rules as they are.
 */
public class SecurityProvider {

	/** @return the largest multipart request in KB, or -1 for no limit */
	public long getMaxMultiPartRequestSize(HttpServletRequest request, ActionRule actionRule) {
		return actionRule.getMaxUploadSizeInKB();
	}

	/** @return the largest upload in KB that overrides each file rule's own, or -1 to keep the file rules' */
	public long getMaximumUploadSize(HttpServletRequest request, ActionRule actionRule) {
		return -1;
	}

	public UploadFileRule getUpdatedFileRule(HttpServletRequest request, UploadFileRule uploadFileRule) {
		return uploadFileRule;
	}

	/** @return a rule for an upload field that the URL does not configure, or null to refuse the upload */
	public UploadFileRule getDynamicFileRule(HttpServletRequest request, ActionRule actionRule, UploadedFileItem uploadedFileItem) {
		return null;
	}
}
