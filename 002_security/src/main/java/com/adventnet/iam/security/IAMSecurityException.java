package com.adventnet.iam.security;

import java.util.List;

/**
 * Thrown by the security filter when a request breaks a rule: the error code names the rule, and the request URI,
 * remote address, referer and the parameter or upload at fault say where.
 */
public class IAMSecurityException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String errorCode;
	private String requestURI;
	private String remoteAddr;
	private String referer;
	private Object parameterName;
	private List<String> fieldNames;
	private String fileName;
	private long fileSize = -1;
	private Object fieldName;
	private UploadFileRule uploadFileRule;

	public IAMSecurityException(String errorCode) {
		super(errorCode);
		this.errorCode = errorCode;
	}

	public IAMSecurityException(String errorCode, String requestURI, String remoteAddr, String referer) {
		this(errorCode);
		this.requestURI = requestURI;
		this.remoteAddr = remoteAddr;
		this.referer = referer;
	}

	public IAMSecurityException(String errorCode, String requestURI, String remoteAddr, String referer, List<String> fieldNames) {
		this(errorCode, requestURI, remoteAddr, referer);
		this.fieldNames = fieldNames;
	}

	public IAMSecurityException(String errorCode, String requestURI, String remoteAddr, String referer, Object parameterName, UploadFileRule uploadFileRule) {
		this(errorCode, requestURI, remoteAddr, referer);
		this.parameterName = parameterName;
		this.uploadFileRule = uploadFileRule;
	}

	public IAMSecurityException(String errorCode, String requestURI, String remoteAddr, String referer, Object parameterName, String fileName, long fileSize, Object fieldName, UploadFileRule uploadFileRule) {
		this(errorCode, requestURI, remoteAddr, referer, parameterName, uploadFileRule);
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fieldName = fieldName;
	}

	public String getErrorCode() {
		return errorCode;
	}

	@Override
	public String getMessage() {
		StringBuilder message = new StringBuilder(errorCode);
		if (requestURI != null) {
			message.append(" URI: ").append(requestURI).append(" IP: ").append(remoteAddr);
		}
		if (fieldNames != null) {
			message.append(" fields: ").append(fieldNames);
		}
		if (parameterName != null || fieldName != null) {
			message.append(" field: ").append(fieldName != null ? fieldName : parameterName);
		}
		if (fileName != null) {
			message.append(" file: ").append(fileName).append(" (").append(fileSize).append(" bytes)");
		}
		return message.toString();
	}
}
