package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.List;

/**
 * Authorization of an API: either a provider (AuthorizationProviderRegistry) decides for a principal type and its
 * permissions, or the user must hold a role that grants the FEATURE with the OPERATION (the app's role feature operations).
 */
public class AuthorizationRule extends HttpAPIProtectionRule {

	public static final String PROVIDER = "PROVIDER";
	public static final String PRINCIPAL = "PRINCIPAL";
	public static final String PERMISSIONS = "PERMISSIONS";
	public static final String FEATURE = "FEATURE";
	public static final String OPERATION = "OPERATION";

	private String providerName;
	private String principal;
	private List<String> permissions;
	private String feature;
	private String operation;

	public AuthorizationRule(WAFApp app, DataFormat data) throws RuleException, APIException {
		super(app, data);
		this.providerName = data.getString(PROVIDER);
		this.principal = data.getString(PRINCIPAL);
		String permissionList = data.getString(PERMISSIONS);
		this.permissions = WAFCommonUtil.isValid(permissionList) ? StringUtil.splitToList(",", permissionList) : java.util.Collections.<String>emptyList();
		this.feature = data.getString(FEATURE);
		this.operation = data.getString(OPERATION);
	}

	public String getProviderName() {
		return providerName;
	}

	public String getPrincipal() {
		return principal;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public String getFeature() {
		return feature;
	}

	public String getOperation() {
		return operation;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		if (providerName != null) {
			data.put(PROVIDER, providerName);
		}
		if (principal != null) {
			data.put(PRINCIPAL, principal);
		}
		if (!permissions.isEmpty()) {
			data.put(PERMISSIONS, StringUtil.joinToString(",", permissions));
		}
		if (feature != null) {
			data.put(FEATURE, feature);
		}
		if (operation != null) {
			data.put(OPERATION, operation);
		}
		return data;
	}
}
