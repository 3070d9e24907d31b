package com.zoho.waf.agent;

import java.util.UUID;

/**
 * Gives each request without a trace_id header a trace id of its own.
 */
public class TraceIdGenerator {

	public String generateTraceId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
