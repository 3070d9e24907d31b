package com.zoho.waf.agent.stats;

import com.zoho.waf.api.http.HttpAPIAccess;
import com.zoho.waf.api.http.HttpAPIFileUpload;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.http.WAFStatus;
import com.zoho.waf.api.ma.FileScanResult;
import com.zoho.waf.api.ma.MalwareDetails;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.util.HashCodeUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.stats.StatsKeyBase;

import java.util.Collection;
import java.util.Objects;

public class HttpAPIAccessStat extends StatsKeyBase {
	
	// STAT KEYS
	public final String path;
	public final String method;
	public final String actionParam;
	public final WAFStatus wafStatus;
	public final AttackMeta attackMeta;
	public final Integer status;
	public final String mimeType;
	public final String extension;
	public final String malware; 

	public HttpAPIAccessStat(HttpAPIAccess httpAPIAccess, boolean wafStatusOnly) {
		super(httpAPIAccess.getStartTime());
		
		wafStatus = httpAPIAccess.getStatus(); // Status is required stat key
		
		String l_path = null;
		String l_method = null;
		String l_actionParam = null;
		AttackMeta l_attackMeta = null;
		Integer l_status = null;
		String l_mimeType = null;
		String l_extension = null;
		String l_malware = null;
		
		if(wafStatusOnly == false) {
			
			// Path, Method and Action Params
			WAFAppHttpAPI httpAPIRule = httpAPIAccess.getHttpAPIRule();
			if(httpAPIRule != null) {
				l_path = httpAPIRule.getPath();
				l_method = httpAPIRule.getMethod();
				if(httpAPIRule.getActualActionParamName() != null && httpAPIRule.getActualActionParamValue() != null) {
					l_actionParam = StringUtil.combineStrings("=", httpAPIRule.getActualActionParamName(), httpAPIRule.getActualActionParamValue());
				}
			}
			
			// Attacks
			if(wafStatus == WAFStatus.blocked) {
				l_attackMeta = getFirstAttack(httpAPIAccess.getBlockedAttacks());
			}
			else if(wafStatus == WAFStatus.suspected) {
				l_attackMeta = getFirstAttack(httpAPIAccess.getSuspectedAttacks());
			}
			else if(wafStatus == WAFStatus.allowed) {
				l_attackMeta = getFirstAttack(httpAPIAccess.getAllowedAttacks());
			}

			// Response status
			l_status = httpAPIAccess.getResponse().getStatus();
			
			// Malware
			HttpAPIFileUpload httpAPIFileUpload = httpAPIAccess.getFileUploads() != null ? httpAPIAccess.getFileUploads().stream().filter(fileUpload -> fileUpload.getFileScanResult() != null && fileUpload.getFileScanResult().status() == FileScanResult.Status.MALWARE_DETECTED).findFirst().orElse(null) : null;
			if(httpAPIFileUpload != null) {
				l_mimeType = httpAPIFileUpload.getValidatedUploadedFile().getDetectedContentType();
				l_extension = httpAPIFileUpload.getValidatedUploadedFile().getFileExtension();
				MalwareDetails malwareDetails = httpAPIFileUpload.getFileScanResult().getMalwareDetails();
				l_malware = malwareDetails.getMalwareName();
			}
		}
		
		this.path = l_path;
		this.method = l_method;
		this.actionParam = l_actionParam;
		this.attackMeta = l_attackMeta;
		this.mimeType = l_mimeType;
		this.extension = l_extension;
		this.status = l_status;
		this.malware = l_malware;
	}
	
	private AttackMeta getFirstAttack(Collection<AttackMeta> attacks) {
		if(attacks != null) {
			return attacks.iterator().next();
		}
		return null;
	}

	@Override
	public int hash() {
		return HashCodeUtil.hash(startTimestamp, path, method, actionParam, HashCodeUtil.hash(wafStatus), HashCodeUtil.hash(attackMeta), HashCodeUtil.hashCode(status), mimeType, extension, malware); 
	}

	@Override
	public boolean equal(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		HttpAPIAccessStat that = (HttpAPIAccessStat) o;
		if(Objects.equals(this.startTimestamp, that.startTimestamp) == false) return false;
		if(Objects.equals(this.path, that.path) == false) return false;
		if(Objects.equals(this.method, that.method) == false) return false;
		if(Objects.equals(this.actionParam, that.actionParam) == false) return false;
		if(Objects.equals(this.wafStatus, that.wafStatus) == false) return false;
		if(this.attackMeta != that.attackMeta) return false;
		if(Objects.equals(this.status, that.status) == false) return false;
		if(Objects.equals(this.mimeType, that.mimeType) == false) return false;
		if(Objects.equals(this.extension, that.extension) == false) return false;
		if(Objects.equals(this.malware, that.malware) == false) return false;
		return true;
	}

	@Override
	public AgentStatMeasurement getMeasurement() {
		return AgentStatMeasurement.HTTP_API;
	}

}
