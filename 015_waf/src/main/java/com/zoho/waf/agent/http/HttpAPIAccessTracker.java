package com.zoho.waf.agent.http;

import com.zoho.waf.api.http.HttpAPIAccess;
import com.zoho.waf.api.http.HttpAPIFileUpload;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.AttackMeta;

/**
 * Tracks one access to an http API from its start to the end of the transaction: the matched API rule, the attacks
 * by outcome and the uploaded files, recorded in the HttpAPIAccess the stats read.
 */
public class HttpAPIAccessTracker extends HttpAccessTracker {

	private final HttpAPIDefinition apiDefinition;
	private final HttpAPIAccess httpAPIAccess;

	public HttpAPIAccessTracker(HttpAPIDefinition apiDefinition) {
		this.apiDefinition = apiDefinition;
		this.httpAPIAccess = new HttpAPIAccess(System.currentTimeMillis(), apiDefinition.getResponse());
	}

	public HttpAPIDefinition getApiDefinition() {
		return apiDefinition;
	}

	public void setHttpAPIRule(WAFAppHttpAPI httpAPIRule) {
		httpAPIAccess.setHttpAPIRule(httpAPIRule);
	}

	public WAFAppHttpAPI getHttpAPIRule() {
		return httpAPIAccess.getHttpAPIRule();
	}

	@Override
	public void allowed(AttackMeta attackMeta) {
		httpAPIAccess.allowed(attackMeta);
	}

	@Override
	public void suspected(AttackMeta attackMeta) {
		httpAPIAccess.suspected(attackMeta);
	}

	@Override
	public void blocked(AttackMeta attackMeta) {
		httpAPIAccess.blocked(attackMeta);
	}

	@Override
	public void blocked() {
		httpAPIAccess.blocked(null);
	}

	public void trackFileUpload(HttpAPIFileUpload fileUpload) {
		httpAPIAccess.addFileUpload(fileUpload);
	}

	/**
	 * Ends the tracked access when the transaction of the request completes.
	 */
	public void apiTransactionCompleted() {
		httpAPIAccess.completed();
	}

	public HttpAPIAccess getTrackedHttpAPIAccess() {
		return httpAPIAccess;
	}
}
