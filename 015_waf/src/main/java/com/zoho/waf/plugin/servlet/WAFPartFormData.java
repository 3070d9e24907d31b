package com.zoho.waf.plugin.servlet;

import javax.servlet.http.Part;

/**
 * A part of a multipart request body: its field and, for a file, the name the client gave it.
 */
public class WAFPartFormData {

	private final Part part;

	public WAFPartFormData(Part part) {
		this.part = part;
	}

	public String getFieldName() {
		return part.getName();
	}

	/**
	 * @return the submitted file name, or null when the part is not a file
	 */
	public String getFileName() {
		return part.getSubmittedFileName();
	}
}
