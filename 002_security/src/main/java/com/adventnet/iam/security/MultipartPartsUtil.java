package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Part;

/** Reads the file parts of a multipart request that the servlet container parsed, under the URL's upload rules. */
class MultipartPartsUtil {

	static void initParts(SecurityRequestWrapper request, Collection<Part> parts, Map<String, SecurityRequestWrapper.FileUploadTracker> fileUploadRecord) {
		request.paramToPartsMap = new HashMap<>();
		for (Part part : parts) {
			if (part.getSubmittedFileName() == null) {
				continue;
			}
			UploadedFilePart filePart = new UploadedFilePart(part);
			UploadFileRule uploadRule = request.getURLActionRule().getUploadFileRule(part.getName());
			if (uploadRule == null) {
				throw new IAMSecurityException("UPLOAD_RULE_NOT_CONFIGURED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"), part.getName(), null);
			}
			if (uploadRule.getMaxSizeInKB() > 0 && part.getSize() > uploadRule.getMaxSizeInKB() * 1024) {
				throw new IAMSecurityException("FILE_SIZE_MORE_THAN_ALLOWED_SIZE", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"), part.getName(), part.getSubmittedFileName(), part.getSize(), part.getName(), uploadRule);
			}
			request.validateNumberOfUploads(filePart, uploadRule, fileUploadRecord);
			request.paramToPartsMap.computeIfAbsent(part.getName(), name -> new ArrayList<>()).add(filePart);
		}
	}
}
