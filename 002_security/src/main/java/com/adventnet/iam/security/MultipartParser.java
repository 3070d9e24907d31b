/*
 * Parses a multipart/form-data request into uploaded file items and form-field values, then
 * enforces the per-field upload rules of the request's action rule. parse takes one of two paths:
 * when parts are configured, MultipartPartsUtil fills the request's parts map; otherwise a
 * streaming FileUpload iterator is handed to initFileItems, a second time when an encrypted
 * payload is present. Both paths share fileUploadRecord, a per-field tracker map that parse checks
 * afterwards for mandatory and minimum-count rules. Failures surface as IAMSecurityException, and
 * on IAMSecurityException or IOException the temp files already collected are deleted.
 */
package com.adventnet.iam.security;

import com.zoho.security.eventfw.ExecutionTimer;
import com.zoho.security.eventfw.pojos.log.ZSEC_PERFORMANCE_ANOMALY;
import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.http.HttpAPIAccessTracker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.tomcat.util.http.fileupload.FileItemIterator;
import org.apache.tomcat.util.http.fileupload.FileItemStream;
import org.apache.tomcat.util.http.fileupload.FileUpload;
import org.apache.tomcat.util.http.fileupload.FileUploadException;
import org.apache.tomcat.util.http.fileupload.disk.DiskFileItemFactory;
import org.apache.tomcat.util.http.fileupload.impl.SizeLimitExceededException;
import org.apache.tomcat.util.http.fileupload.servlet.ServletRequestContext;

/**
 * Holds only static methods; callers pass in the list and map that receive results, so nothing is
 * kept between requests.
 */
public class MultipartParser {

	private static final Logger LOGGER = Logger.getLogger(SecurityRequestWrapper.class.getName());

	/**
	 * Parses the multipart form data
	 * 
	 * @throws IAMSecurityException
	 */
	static void parse(SecurityRequestWrapper request, List<UploadedFileItem> multiPartValues,
			Map<String, List<String>> multiPartPostParams) {
		try {
			// Keyed by field name and created once per call, so counts from the encrypted second
			// pass add to those from the first.
			Map<String, SecurityRequestWrapper.FileUploadTracker> fileUploadRecord = new HashMap<>();

			if (request.getURLActionRule().isPartsConfiguredForMultipart()) {
				try {
					MultipartPartsUtil.initParts(request, request.getPartsForValidation(), fileUploadRecord);
				} catch (IllegalStateException e) {
					Throwable cause = e.getCause();
					if (cause != null) {
						// Matching on the simple class name means any cause class with that name
						// triggers the mapping, whatever its package.
						String className = cause.getClass().getSimpleName();
						// For file size more than maximum allowed in a multipart/ form-data request
						if (className.equals("FileSizeLimitExceededException")) {
							LOGGER.log(Level.SEVERE, "File Size Limit Exceeded", cause);
							throw new IAMSecurityException("URL_FILE_UPLOAD_MAX_SIZE_LIMIT_EXCEEDED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
						}
						// For request size more than maximum allowed in a multipart/ form-data request
						else if (className.equals("SizeLimitExceededException")) {
							LOGGER.log(Level.SEVERE, "Request Size Limit Exceeded", cause);
							throw new IAMSecurityException("REQUEST_SIZE_MORE_THAN_ALLOWED_SIZE", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
						}
					}

					// Any other IllegalStateException falls through to the generic catch below and
					// is wrapped with its message.
					throw e;
				} finally {
					// Runs on success and failure alike, so parts gathered before an error still
					// reach multiPartValues and the cleanup loop can delete their files.
					if (request.paramToPartsMap != null) {
						multiPartValues.addAll(getPartsAsUploadedFilePart(request.paramToPartsMap));
					}
				}
			}
			else {

				SecurityFilterProperties filterConfig = SecurityFilterProperties.getInstance(request);
				File tempFileuploadDir = SecurityFilterProperties.getTempFileUploadDir();
				// A threshold of 0 sends every file item to a temp file in the upload directory
				// instead of memory.
				DiskFileItemFactory factory = new DiskFileItemFactory(0, tempFileuploadDir);
				FileUpload upload = new FileUpload();
				upload.setFileItemFactory(factory);

				long maxRequestSize = filterConfig.getSecurityProvider().getMaxMultiPartRequestSize(request, request.getURLActionRule());
				if (maxRequestSize > 0) {
					// The configured limit is in KB, so 500 becomes 512000 bytes; zero or a
					// negative value leaves the request size unlimited.
					upload.setSizeMax(maxRequestSize * 1024l);
				}

				// -1 on the action rule means fall back to the filter-wide value; a result of zero
				// or less leaves FileUpload's default in place.
				int maxPartHeaderSize = request.getURLActionRule().getMaxPartHeaderSize() != -1 ? request.getURLActionRule().getMaxPartHeaderSize() : filterConfig.getMaxPartHeaderSize();
				if (maxPartHeaderSize > 0) {
					upload.setPartHeaderSizeMax(maxPartHeaderSize);
				}

				FileItemIterator iter = upload.getItemIterator(new ServletRequestContext(request));
				initFileItems(request, iter, fileUploadRecord, factory, multiPartValues, multiPartPostParams);
				// The second pass decrypts the multipart body carried in form data, rebuilds a
				// content type from the supplied boundary, and parses it with the same upload,
				// factory, tracker map and output collections.
				if (SecurityUtil.isRequestPayloadEncryptionEnabled(filterConfig) && request.getParameterForValidation("Waf-Encryption-Key") != null) {
					String encryptData = request.getParameterForValidation("Waf-Encryption-Multipart-Data");
					String encryptKey = request.getParameterForValidation("Waf-Encryption-Key");
					String encryptBoundary = request.getParameterForValidation("Waf-Encryption-Multipart-Boundary");
					String actualData = EncryptUtil.decrypt(encryptData, SecurityUtil.getPayloadEncryptionKey(request, encryptKey));
					String actualBoundary = "multipart/form-data; boundary=" + encryptBoundary;
					// getBytes uses the platform default charset, and the outer request's content
					// length and encoding are reused for the decrypted body.
					WAFMultipartRequestContext wrc = new WAFMultipartRequestContext(new ByteArrayInputStream(actualData.getBytes()), actualBoundary, request.getContentLength(), request.getCharacterEncoding());
					FileItemIterator payloadEncryptionIter = upload.getItemIterator(wrc);
					initFileItems(request, payloadEncryptionIter, fileUploadRecord, factory, multiPartValues, multiPartPostParams);
				}
			}

			// Gathers every failing field so one exception reports all of them, not just the
			// first.
			List<String> fieldNamesWithMinLimitFailed = new ArrayList<>();

			//fileRules configured for the URL, but not satisfying mandatory contraints
			for (UploadFileRule fileRule : request.getURLActionRule().getUploadFileRuleList()) {
				boolean mandatoryFieldPresent = false;
				if (fileRule.isMandatory()) {
					for (SecurityRequestWrapper.FileUploadTracker tracker : fileUploadRecord.values()) {
						if (tracker.fileRule == fileRule) {
							mandatoryFieldPresent = true;
							break;
						}
					}
					if (!mandatoryFieldPresent && !fileRule.continueOnError()) {
						fieldNamesWithMinLimitFailed.add(fileRule.getFieldName());
					}
				}
			}
			//file uploaded for fields configured, but not satisfying lower limit
			if(fileUploadRecord.size()>0) {
				for (Map.Entry<String, SecurityRequestWrapper.FileUploadTracker> fileUploadRecordEntry : fileUploadRecord.entrySet()) {
					String fieldName = fileUploadRecordEntry.getKey();
					SecurityRequestWrapper.FileUploadTracker fileUploadTracker = fileUploadRecordEntry.getValue();
					// With continueOnError, each item below the minimum gets its own exception
					// attached and the request goes on; otherwise the field name joins the failure
					// list.
					if(!fileUploadTracker.lowerLimitSatisfied) {
						if(fileUploadTracker.fileRule.continueOnError()) {
							for (UploadedFileItem fileItem : fileUploadTracker.fileItemsBelowLowerLimit) {
								fileItem.addSecurityException(new IAMSecurityException("LESS_THAN_MIN_OCCURANCE", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"), fieldName, fileUploadTracker.fileRule));
							}
						}else {
							fieldNamesWithMinLimitFailed.add(fieldName);
						}
					}			
				}
			}
			if (fieldNamesWithMinLimitFailed.size() > 0) {//at least one field is missing or below its minimum
				LOGGER.log(Level.SEVERE, "follwing File field(s) : \"{0}\" , does not satisfy the minimum upload limit configured \n ", new Object[]{fieldNamesWithMinLimitFailed});
				throw new IAMSecurityException("LESS_THAN_MIN_OCCURANCE", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"), fieldNamesWithMinLimitFailed);
			}
			
			
			
			// The attribute is set only when every check above passed.
			request.setAttribute("MULTIPART_FORM_REQUEST", multiPartValues);
		} catch (SizeLimitExceededException e) {
			//for request size more than maximum allowed in a multipart/ form-data request
			throw new IAMSecurityException("REQUEST_SIZE_MORE_THAN_ALLOWED_SIZE", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
		} catch(com.adventnet.iam.security.IAMSecurityException|IOException e) {
			// Temp files of all collected items are removed before rethrowing, and an IOException
			// is wrapped keeping only its message.
			for (UploadedFileItem p : multiPartValues) {
				File f = p.getUploadedFileForValidation();
				if (f != null && f.exists()) {
					f.delete();
				}
			}
			IAMSecurityException ise = null;
			if(e instanceof IAMSecurityException) {
				ise = (IAMSecurityException) e;
			}else {
				ise = new IAMSecurityException(e.getMessage());
			}
			throw ise;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while parsing Multipart-form request for {0} {1}", new Object[]{request.getRequestURI(), e});
			throw new IAMSecurityException(e.getMessage());
		}

	}

	/**
	 * Drains the iterator in stream order: form fields are appended by name, keeping duplicates,
	 * and file parts are copied to temp files, checked and added to multiPartValues. The first
	 * failing file aborts the request unless its rule has continueOnError.
	 */
	static void initFileItems(SecurityRequestWrapper request, FileItemIterator iter, Map<String, SecurityRequestWrapper.FileUploadTracker> fileUploadRecord, DiskFileItemFactory factory, List<UploadedFileItem> multiPartValues, Map<String, List<String>> multiPartPostParams) throws FileUploadException, IOException, NoSuchAlgorithmException {
		ActionRule actionRule = request.getURLActionRule();
		SecurityFilterProperties filterConfig = SecurityFilterProperties.getInstance(request);
		// -1 from the provider means use the matched upload rule's own KB limit instead.
		long maxAllowedSize = filterConfig.getSecurityProvider().getMaximumUploadSize(request, actionRule);
		while (iter.hasNext()) {
			FileItemStream item = iter.next();
			if (item.isFormField()) {
				List<String> values = multiPartPostParams.get(item.getFieldName());
				if (values == null) {
					values = new ArrayList<String>();
					multiPartPostParams.put(item.getFieldName(), values);
				}
				// Field values are always decoded as UTF-8, whatever the request encoding.
				values.add(SecurityUtil.streamAsString(item.openStream(), "UTF-8"));
			} else {
				SecurityDiskFileItem fileItem = (SecurityDiskFileItem) SecurityDiskFileItem.createDiskFileItem(new TempFileName(actionRule), factory, item.getFieldName(), item.getContentType(), item.isFormField(), item.getName());
				String filename = fileItem.getName();
				// Strips any client path with either slash, so "C:\docs\a.txt" becomes "a.txt" and
				// "dir/b.png" becomes "b.png".
				String[] pathSegments = filename.split("[\\/\\\\]");
				String fileName = pathSegments[pathSegments.length - 1];
				UploadedFileItem uploadFileItem = new UploadedFileItem(fileName, fileItem.getFieldName(), fileItem.getContentType(), fileItem);
				/*
				 * WAFNG tracking uploaded file API  
				 */
				HttpAPIAccessTracker httpAPIAccessTracker = WAFAPITransaction.getInstance().getHttpAPIAccessTracker();
				// Tracking happens before any rule check, so rejected files are tracked too.
				if(httpAPIAccessTracker != null) {
					WAFNGHttpAPIFileUpload httpAPIFileUpload = new WAFNGHttpAPIFileUpload(uploadFileItem);
					httpAPIAccessTracker.trackFileUpload(httpAPIFileUpload);
				}
				//Upload rule present
				UploadFileRule uploadRule = actionRule.getUploadFileRule(fileItem.getFieldName()); //If already present
				// Rule lookup order: the URL's static rule, optionally replaced by the provider,
				// then a provider-built dynamic rule, otherwise the upload is rejected.
				if(uploadRule != null && filterConfig.isEnableFileRuleOverrideOption()) {
					uploadRule = filterConfig.getSecurityProvider().getUpdatedFileRule(request, uploadRule);
				}
				if(uploadRule == null) {
					uploadRule = filterConfig.getSecurityProvider().getDynamicFileRule(request, actionRule, uploadFileItem);
				}

				if (uploadRule == null) {
				  	LOGGER.log(Level.INFO,"Upload rule for the file {0} is not configured for the URL {1}", new Object[] {fileItem.getFieldName(),request.getRequestURI()});
				  	throw new IAMSecurityException("UPLOAD_RULE_NOT_CONFIGURED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"), fileItem.getFieldName(), uploadRule);
				}
				try {
					// With the provider returning -1 and a rule limit of 2048 KB this gives
					// 2097152 bytes; zero or a negative limit is passed to copy unconverted.
					long maxAllowedSizeInBytes=maxAllowedSize != -1 ? maxAllowedSize : uploadRule.getMaxSizeInKB();
					if(maxAllowedSizeInBytes > 0) {
						maxAllowedSizeInBytes *= 1024;	
					} 
					// This is the only call here that receives fileUploadRecord, and it runs
					// before the content is read.
					request.validateNumberOfUploads(uploadFileItem, uploadRule, fileUploadRecord);
					MessageDigest md = null;
					String hashAlgorithm = null;
					if(filterConfig.isenableReqInfoFileHashFromProperty()) {
						hashAlgorithm = filterConfig.getreqInfoFileHashAlgorithmFromProperty();
						md = MessageDigest.getInstance(hashAlgorithm);
					}
					// The stream is copied through an 8 KB buffer into the temp file, and the size
					// limit is applied there.
					long size = SecurityUtil.copy(item.openStream(), new byte[8192], maxAllowedSizeInBytes, uploadRule, fileItem, request, md); //hashes the content while copying when md is set
					if(md != null) {
						uploadFileItem.setFileHash(SecurityUtil.getDigestString(md));
						uploadFileItem.setFileHashAlgorithm(hashAlgorithm);
					}
					// Total uploaded bytes are converted to KB by integer division, so 1500 bytes
					// counts as 1 KB against the URL-wide cap.
					if (size > -1 && actionRule.isFileUploadMaxSizeExceeded((request.getUploadedFilesSizeInBytes() / 1024))) {
						throw new IAMSecurityException("URL_FILE_UPLOAD_MAX_SIZE_LIMIT_EXCEEDED");
					}
					// Only a named file with no content is checked; an empty filename, as when no
					// file was chosen, skips this.
					if(fileItem.getSize() == 0L && filename.length() > 0) {
						if(!uploadRule.isAllowedEmptyFile()) {
							LOGGER.log(Level.SEVERE, "Empty file is not allowed for the field : {0} for the request URI {1}", new Object[] {fileItem.getFieldName(),request.getRequestURI()});
							throw new IAMSecurityException("EMPTY_FILE_NOT_ALLOWED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"), null, fileName, 0L, fileItem.getFieldName(), uploadRule);
						} else {
							LOGGER.log(Level.WARNING, "Empty file is allowed for the field : {0} for the request URI {1}::::FileName: {2}", new Object[] {fileItem.getFieldName(),request.getRequestURI(), fileName});
						}
					}
				} catch (com.adventnet.iam.security.IAMSecurityException|IOException e) {
					// With continueOnError the item is kept, carrying its exception but no
					// detected type or temp file, and the loop moves on.
					fileItem.delete();
					IAMSecurityException ise = null;
					if(e instanceof IAMSecurityException) {
						ise = (IAMSecurityException) e;
					}else {
						LOGGER.log(Level.INFO,"The files uploaded for the request URI {0} consumed {1} bytes", new Object[] {request.getRequestURI(),request.getUploadedFilesSizeInBytes()});
						ise = new IAMSecurityException(e.getMessage());
					}					
					if(uploadRule.continueOnError()) {
						uploadFileItem.addSecurityException(ise);
						multiPartValues.add(uploadFileItem);
						continue;
					}
					throw ise;
				}
				
				boolean ignoreEmptyFile = filterConfig.isIgnoreEmptyFile();
				// Ignored empty files are dropped from the results after validateNumberOfUploads
				// has already seen them.
				if(( fileItem.getSize() <= 0 && ignoreEmptyFile)) {
					continue;
				}
				if (fileItem.getTempFile() != null) {
					if (!fileItem.getTempFile().exists()) {
						// Makes sure a file exists on disk for MIME detection even when nothing
						// was written to it; items without a temp file are skipped entirely.
						fileItem.getTempFile().createNewFile();
					}
				} else {
					continue;
				}
				// Times MIME detection and reports it as a performance event with the URI and file
				// name.
				ExecutionTimer cdtimer = ExecutionTimer.startInstance();
				// The type is detected from the temp file and file name and stored beside, not in
				// place of, the client-declared content type.
				String contentType = SecurityUtil.getMimeType(request, fileItem.getTempFile(), fileName);
				ZSEC_PERFORMANCE_ANOMALY.pushMimeDetection(request.getRequestURI(), fileItem.getName(), contentType, cdtimer);
				uploadFileItem.setFileSize(fileItem.getSize());
				uploadFileItem.setUploadedFile(fileItem.getTempFile());
				uploadFileItem.setContentTypeDetected(contentType);
				multiPartValues.add(uploadFileItem);
			}
		}
	}
	
	private static Collection<UploadedFilePart> getPartsAsUploadedFilePart(Map<String, List<UploadedFilePart>> paramToPartsMap) {
		// Flattens the per-parameter part lists into one list, ordered by the map's iteration
		// order.
		return paramToPartsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
	}


}
