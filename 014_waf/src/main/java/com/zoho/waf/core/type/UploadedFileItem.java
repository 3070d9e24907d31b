package com.zoho.waf.core.type;

import com.zoho.waf.plugin.servlet.WAFPartFormData;

import java.io.File;

/**
 * A file part of a multipart request, written to a temporary file (deleted when the request is cleaned).
 */
public class UploadedFileItem {

	private final WAFPartFormData part;
	private final File tmpFile;

	public UploadedFileItem(WAFPartFormData part, File tmpFile) {
		this.part = part;
		this.tmpFile = tmpFile;
	}

	public File getTmpFile() {
		return tmpFile;
	}

	@Override
	public String toString() {
		return part.getFieldName() + ":" + tmpFile;
	}
}
