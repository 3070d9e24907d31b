package com.adventnet.iam.security;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.tika.Tika;

/** Helpers of the security filter. */
public class SecurityUtil {

	/** The header that carries the payload encryption ids: {@code <server key id>,<client key id>}. */
	static final String PAYLOAD_ENCRYPTION_ID_HEADER = "Waf-Encryption-Id";

	private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();
	private static final Tika TIKA = new Tika();
	private static volatile ScheduledExecutorService wafScheduler;

	public static boolean isValid(Object value) {
		if (value instanceof String) {
			return !((String) value).trim().isEmpty();
		}
		if (value instanceof Collection) {
			return !((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return !((Map<?, ?>) value).isEmpty();
		}
		return value != null;
	}

	public static ScheduledExecutorService getWafScheduler() {
		if (wafScheduler == null) {
			synchronized (SecurityUtil.class) {
				if (wafScheduler == null) {
					wafScheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
						Thread thread = new Thread(runnable, "waf-scheduler");
						thread.setDaemon(true);
						return thread;
					});
				}
			}
		}
		return wafScheduler;
	}

	public static byte[] BASE64_DECODE(String value) {
		return Base64.getMimeDecoder().decode(value);
	}

	/** The request being filtered on this thread: the security request wrapper registers it. */
	public static HttpServletRequest getCurrentRequest() {
		return CURRENT_REQUEST.get();
	}

	static void setCurrentRequest(HttpServletRequest request) {
		CURRENT_REQUEST.set(request);
	}

	public static String getCookie(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	public static boolean isRequestPayloadEncryptionEnabled(SecurityFilterProperties filterConfig) {
		return filterConfig.getPayloadEncryptionKeyManager() != null;
	}

	public static boolean isPayloadEncryptionHeaderExist(HttpServletRequest request) {
		return isValid(getPayloadEncryptionIdFromHeader(request));
	}

	public static String getPayloadEncryptionIdFromHeader(HttpServletRequest request) {
		return request.getHeader(PAYLOAD_ENCRYPTION_ID_HEADER);
	}

	/** @return the server and client key ids of the header value, or null when it holds one id */
	public static String[] getPayloadEncryptionIds(String headerValue) {
		if (headerValue == null || !headerValue.contains(",")) {
			return null;
		}
		return headerValue.split(",");
	}

	/** The symmetric key of a request's payload: the client encrypted it with the server's public key. */
	public static byte[] getPayloadEncryptionKey(SecurityRequestWrapper request, String encryptedKey) throws Exception {
		String[] keyIds = getPayloadEncryptionIds(getPayloadEncryptionIdFromHeader(request));
		String serviceId = keyIds != null ? keyIds[0] : getPayloadEncryptionIdFromHeader(request);
		String privateKey = SecurityFilterProperties.getInstance(request).getPayloadEncryptionKeyManager().getServerPrivateKey(request, serviceId, null);
		return EncryptUtil.decryptEncryptionKey(encryptedKey, privateKey);
	}

	public static String streamAsString(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(charset);
	}

	/**
	 * Copies an uploaded file into its disk item, hashing it when a digest is given.
	 * @return the bytes copied
	 * @throws IAMSecurityException FILE_SIZE_MORE_THAN_ALLOWED_SIZE when the file passes maxSizeInBytes (when positive)
	 */
	public static long copy(InputStream in, byte[] buffer, long maxSizeInBytes, UploadFileRule uploadRule, SecurityDiskFileItem fileItem, SecurityRequestWrapper request, MessageDigest md) throws IOException {
		long size = 0;
		try (InputStream input = in; OutputStream out = fileItem.getOutputStream()) {
			int read;
			while ((read = input.read(buffer)) != -1) {
				size += read;
				request.addUploadedFileSize(read);
				if (maxSizeInBytes > 0 && size > maxSizeInBytes) {
					throw new IAMSecurityException("FILE_SIZE_MORE_THAN_ALLOWED_SIZE", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"), uploadRule.getFieldName(), fileItem.getName(), size, uploadRule.getFieldName(), uploadRule);
				}
				if (md != null) {
					md.update(buffer, 0, read);
				}
				out.write(buffer, 0, read);
			}
		}
		return size;
	}

	public static String getDigestString(MessageDigest md) {
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** The content type detected from the file's bytes (and its name where the bytes don't tell). */
	public static String getMimeType(SecurityRequestWrapper request, File file, String fileName) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return TIKA.detect(in, fileName);
		}
	}
}
