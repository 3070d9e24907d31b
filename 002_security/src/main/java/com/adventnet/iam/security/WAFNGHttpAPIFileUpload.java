package com.adventnet.iam.security;

import com.zoho.waf.api.http.HttpAPIFileUpload;

/** A file that the security filter accepted, as the WAF tracks it for the API access. */
public class WAFNGHttpAPIFileUpload extends HttpAPIFileUpload {

	public WAFNGHttpAPIFileUpload(UploadedFileItem uploadedFileItem) {
		super(uploadedFileItem.getFieldName(), uploadedFileItem.getFileName(), uploadedFileItem.getContentTypeDetected());
	}
}
