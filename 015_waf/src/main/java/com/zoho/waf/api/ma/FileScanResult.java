package com.zoho.waf.api.ma;

/**
 * Outcome of the malware scan of an uploaded file; the malware details are set when malware was found.
 */
public record FileScanResult(Status status, MalwareDetails malwareDetails) {

	public enum Status {
		CLEAN, MALWARE_DETECTED, SCAN_FAILED
	}

	public MalwareDetails getMalwareDetails() {
		return malwareDetails;
	}
}
