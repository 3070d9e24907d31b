package com.zoho.waf.core.util;

import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.constant.CommonConstant;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class holds the multi part form data.
 */
public class MultiPartFormData {
	
	private static final String CRLF = "\r\n";
	private String boundary;
	private Map<String, List<FormDataDefinition>> formDataMap;
	
	/**
	 * This constructor creates the boundary from the current time.
	 * @param formDataMap Map of form data.
	 */
	public MultiPartFormData(Map<String, List<FormDataDefinition>> formDataMap) {
		// The boundary is the millisecond clock in hex. For example, a reading of 4096 gives
		// "1000". It is fixed for the life of this object, so every write uses the same delimiter.
		boundary = Long.toHexString(System.currentTimeMillis());  
		this.formDataMap = formDataMap;
	}
	
	/** 
	 * Constructor with multi part form data definition collection
	 * @param parts Collection of FormDataDefinition 
	 */
	public MultiPartFormData(Collection<FormDataDefinition> parts) {
		// A null collection gives a null map, which stays null until addFormData creates one.
		this(MultiPartFormData.convertToMap(parts));
	}	

	/**
	 * Get boundary of this MultiPartFormData
	 * @return Value of boundary.
	 */
	public String getBoundary() {
		return boundary;
	}

	/**
	 * Get the form data map of key and FormDataDefinition
	 * @return Map of field name and FormDataDefinition.
	 */
	public Map<String, List<FormDataDefinition>> getFormDataMap() {
		return formDataMap;
	}
	
	/**
	 * Adds the given form data definitions list to MultiPartFormData object's internal map. 
	 * If a form data definitions list is already present with the same field name as <code>fieldName</code>, 
	 * its entries are appended to the given list, which then replaces it in the map.
	 * @param fieldName name value of the Content-Disposition in the corresponding form data definitions list
	 * @param formData list of form data definition to be added
	 */
	public void addFormData(String fieldName, List<FormDataDefinition> formData) {
		if (this.formDataMap == null) {
			this.formDataMap = new HashMap<String, List<FormDataDefinition>>();
		}
		if (this.formDataMap.containsKey(fieldName)) {
			// The stored entries are appended after the caller's entries, so the new parts come
			// first. The caller's list is modified and becomes the stored list.
			formData.addAll(this.formDataMap.get(fieldName));
		}
		this.formDataMap.put(fieldName, formData);
	}
	
	/**
	 * write form data to the output stream.
	 * @param output Output stream.
	 * @throws IOException Thrown at any input stream failures.
	 */
	public void write(OutputStream output) throws IOException {
		DataOutputStream outputStream = null;
		try{
			outputStream = new DataOutputStream(output);
			for(List<FormDataDefinition> partList : this.formDataMap.values()) {
				for(FormDataDefinition part : partList) {
					// A part without a file name is sent as a text part, and its whole stream is
					// first read into memory.
					if(part.getFileName() == null) {
						byte[] inputBytes = null;
						if(part.getInputStream() != null) {
							inputBytes = WAFCommonUtil.toByteArray(part.getInputStream());
						}
						addFormData(part.getFieldName(), inputBytes, outputStream);
					} else {
						addFileFormData(part, outputStream);
					}
				}
			}
			// The closing delimiter carries a trailing "--" and must follow every part.
			outputStream.writeBytes("--" + boundary + "--" + CRLF);
			outputStream.flush();
		} finally {
			if(outputStream != null) {
				outputStream.close();
			}
		}
	}
	
	/**
	 * Writes one file part. The file name is encoded with STD_CHARSET, because writeBytes keeps
	 * only the low byte of each char. The field name and content type go through writeBytes.
	 */
	private void addFileFormData(FormDataDefinition part, DataOutputStream outputStream) throws IOException {
		InputStream inputStream = null;
		try {
			outputStream.writeBytes("--" + boundary + CRLF);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"" + part.getFieldName() + "\"");
			outputStream.writeBytes("; filename=\"");
			outputStream.write(part.getFileName().getBytes(CommonConstant.STD_CHARSET));
			outputStream.writeBytes("\"" + CRLF);
			if(part.getContentType() != null) {
				outputStream.writeBytes("Content-Type: " + part.getContentType() + CRLF);
			}
			// The empty line ends the part headers and must come before the body.
			outputStream.writeBytes(CRLF);				
			outputStream.flush();
			inputStream = part.getInputStream();
			if(inputStream != null) {
				byte[] buffer = new byte[4096];
				int bytesRead = -1;
				while((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
			}		
			// This CRLF separates the body from the next delimiter.
			outputStream.writeBytes(CRLF);		
			outputStream.flush();
		} finally {
			// The part's stream is closed even when writing fails.
			if(inputStream != null) {
				inputStream.close();
			}
		}
	}	
	
	/**
	 * Writes one text part. A null value gives an empty body, but the headers are still written.
	 */
	private void addFormData(String name, byte[] value, DataOutputStream outputStream) throws IOException {
		outputStream.writeBytes("--" + boundary + CRLF);
		outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);  
		outputStream.writeBytes("Content-Type: text/plain; charset=" + CommonConstant.STD_CHARSET + CRLF);  
		outputStream.writeBytes(CRLF);  
		if(value != null) {
			outputStream.write(value);
		}
		outputStream.writeBytes(CRLF);			

		outputStream.flush();
	}
	
	/**
	 * Parts with a null field name are dropped, and parts sharing a field name keep their order. A
	 * null collection returns null.
	 */
	private static Map<String, List<FormDataDefinition>> convertToMap(Collection<FormDataDefinition> partList) {
		if (partList != null) {
			Map<String, List<FormDataDefinition>> parts = new HashMap<String, List<FormDataDefinition>>();
			for (FormDataDefinition part : partList) {
				if (part.getFieldName() != null) {
					parts.computeIfAbsent(part.getFieldName(), k -> new ArrayList<>()).add(part);
				}
			}
			return parts;
		}
		return null;
	}
}
