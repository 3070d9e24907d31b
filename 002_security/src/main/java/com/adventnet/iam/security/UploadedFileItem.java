package com.adventnet.iam.security;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** An uploaded file as the security filter hands it to the application, with what its checks found. */
public class UploadedFileItem {

	private final String fileName;
	private final String fieldName;
	private final String contentType;
	private File uploadedFile;
	private long fileSize;
	private String contentTypeDetected;
	private String fileHash;
	private String fileHashAlgorithm;
	private final List<IAMSecurityException> securityExceptions = new ArrayList<>();

	public UploadedFileItem(String fileName, String fieldName, String contentType, SecurityDiskFileItem fileItem) {
		this.fileName = fileName;
		this.fieldName = fieldName;
		this.contentType = contentType;
		this.uploadedFile = fileItem != null ? fileItem.getTempFile() : null;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getContentType() {
		return contentType;
	}

	public File getUploadedFileForValidation() {
		return uploadedFile;
	}

	public void setUploadedFile(File uploadedFile) {
		this.uploadedFile = uploadedFile;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getContentTypeDetected() {
		return contentTypeDetected;
	}

	public void setContentTypeDetected(String contentTypeDetected) {
		this.contentTypeDetected = contentTypeDetected;
	}

	public String getFileHash() {
		return fileHash;
	}

	public void setFileHash(String fileHash) {
		this.fileHash = fileHash;
	}

	public void setFileHashAlgorithm(String fileHashAlgorithm) {
		this.fileHashAlgorithm = fileHashAlgorithm;
	}

	public String getFileHashAlgorithm() {
		return fileHashAlgorithm;
	}

	public void addSecurityException(IAMSecurityException exception) {
		securityExceptions.add(exception);
	}

	public List<IAMSecurityException> getSecurityExceptions() {
		return securityExceptions;
	}
}
