package com.zoho.waf.api.http;

import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.type.def.HttpResponseDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Record of one access to an API, filled by the request's tracker and read by the stats: timings, matched API rule,
 * outcome, attacks by outcome, file uploads and the response.
 */
public class HttpAPIAccess {

	private final long startTime;
	private final HttpResponseDefinition response;
	private Long timeTaken;
	private WAFAppHttpAPI httpAPIRule;
	private WAFStatus status = WAFStatus.allowed;
	private final Collection<AttackMeta> blockedAttacks = new ArrayList<>();
	private final Collection<AttackMeta> suspectedAttacks = new ArrayList<>();
	private final Collection<AttackMeta> allowedAttacks = new ArrayList<>();
	private List<HttpAPIFileUpload> fileUploads;

	public HttpAPIAccess(long startTime, HttpResponseDefinition response) {
		this.startTime = startTime;
		this.response = response;
	}

	public void setHttpAPIRule(WAFAppHttpAPI httpAPIRule) {
		this.httpAPIRule = httpAPIRule;
	}

	public void blocked(AttackMeta attackMeta) {
		status = WAFStatus.blocked;
		if (attackMeta != null) {
			blockedAttacks.add(attackMeta);
		}
	}

	public void suspected(AttackMeta attackMeta) {
		if (status != WAFStatus.blocked) {
			status = WAFStatus.suspected;
		}
		suspectedAttacks.add(attackMeta);
	}

	public void allowed(AttackMeta attackMeta) {
		allowedAttacks.add(attackMeta);
	}

	public void addFileUpload(HttpAPIFileUpload fileUpload) {
		if (fileUploads == null) {
			fileUploads = new ArrayList<>();
		}
		fileUploads.add(fileUpload);
	}

	/**
	 * Ends the access: the time taken is counted from the start time.
	 */
	public void completed() {
		timeTaken = System.currentTimeMillis() - startTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public Long getTimeTaken() {
		return timeTaken;
	}

	public WAFAppHttpAPI getHttpAPIRule() {
		return httpAPIRule;
	}

	public WAFStatus getStatus() {
		return status;
	}

	public Collection<AttackMeta> getBlockedAttacks() {
		return blockedAttacks.isEmpty() ? null : blockedAttacks;
	}

	public Collection<AttackMeta> getSuspectedAttacks() {
		return suspectedAttacks.isEmpty() ? null : suspectedAttacks;
	}

	public Collection<AttackMeta> getAllowedAttacks() {
		return allowedAttacks.isEmpty() ? null : allowedAttacks;
	}

	public List<HttpAPIFileUpload> getFileUploads() {
		return fileUploads;
	}

	public HttpResponseDefinition getResponse() {
		return response;
	}
}
