package com.adventnet.iam.security;

import javax.servlet.http.Part;

/** An uploaded file read through the servlet container's parts (URL rules with parts="true"). */
public class UploadedFilePart extends UploadedFileItem {

	private final Part part;

	public UploadedFilePart(Part part) {
		super(part.getSubmittedFileName(), part.getName(), part.getContentType(), null);
		this.part = part;
		setFileSize(part.getSize());
	}

	public Part getPart() {
		return part;
	}
}
