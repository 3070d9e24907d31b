package com.zoho.waf.api.http;

import com.zoho.waf.api.ma.FileScanResult;

/**
 * A file uploaded to an API: its field, its validated file (name and detected content type) and its malware scan result.
 */
public class HttpAPIFileUpload {

	private final String fieldName;
	private final ValidatedUploadedFile validatedUploadedFile;
	private FileScanResult fileScanResult;

	public HttpAPIFileUpload(String fieldName, String fileName, String detectedContentType) {
		this.fieldName = fieldName;
		this.validatedUploadedFile = new ValidatedUploadedFile(fileName, detectedContentType);
	}

	public String getFieldName() {
		return fieldName;
	}

	public ValidatedUploadedFile getValidatedUploadedFile() {
		return validatedUploadedFile;
	}

	public FileScanResult getFileScanResult() {
		return fileScanResult;
	}

	public void setFileScanResult(FileScanResult fileScanResult) {
		this.fileScanResult = fileScanResult;
	}

	public static class ValidatedUploadedFile {

		private final String fileName;
		private final String detectedContentType;

		ValidatedUploadedFile(String fileName, String detectedContentType) {
			this.fileName = fileName;
			this.detectedContentType = detectedContentType;
		}

		public String getFileName() {
			return fileName;
		}

		public String getDetectedContentType() {
			return detectedContentType;
		}

		public String getFileExtension() {
			int dot = fileName != null ? fileName.lastIndexOf('.') : -1;
			return dot != -1 && dot < fileName.length() - 1 ? fileName.substring(dot + 1).toLowerCase() : null;
		}
	}
}
