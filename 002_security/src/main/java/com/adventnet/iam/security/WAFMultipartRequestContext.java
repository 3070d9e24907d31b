package com.adventnet.iam.security;

import java.io.InputStream;

import org.apache.tomcat.util.http.fileupload.UploadContext;

/** A multipart body that is not the request's own stream (the decrypted payload of an encrypted request). */
public class WAFMultipartRequestContext implements UploadContext {

	private final InputStream inputStream;
	private final String contentType;
	private final int contentLength;
	private final String characterEncoding;

	public WAFMultipartRequestContext(InputStream inputStream, String contentType, int contentLength, String characterEncoding) {
		this.inputStream = inputStream;
		this.contentType = contentType;
		this.contentLength = contentLength;
		this.characterEncoding = characterEncoding;
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public long contentLength() {
		return contentLength;
	}
}
