/*
 * Typed accessors over the inherited credential map, keeping the maximum sample fetch size and the
 * file type as strings under fixed keys.
 */
package com.zoho.agent.datasource.file.credential;

import com.zoho.agent.datasource.credential.DataSourceCredential;
import com.zoho.agent.utils.AgentConstants;

import java.util.Map;

public class FileCredential extends DataSourceCredential {
	public FileCredential() {
		super(AgentConstants.CredType.FileCredential);
	}
	
	public FileCredential(Map<String, String> credMap) {
		super(credMap);
	}

	public int getMaxSampleFetchSize() {
		// The stored string is parsed on each call, so a missing or non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(credMap.get("MAXSAMPLESIZE"));
	}

	public void setMaxSampleFetchSize(Integer size) {
		credMap.put("MAXSAMPLESIZE", size.toString());
	}

	public String getFileType() {
		return credMap.get("FILETYPE");
	}

	public void setFileType(String fileType) {
		credMap.put("FILETYPE", fileType);
	}
}
