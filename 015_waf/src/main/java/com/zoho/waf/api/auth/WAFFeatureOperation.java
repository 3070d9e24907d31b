package com.zoho.waf.api.auth;

/**
 * An operation on a feature of the app (e.g. feature "report", operation "delete").
 */
public class WAFFeatureOperation {

	private final String featureName;
	private final String operationName;

	public WAFFeatureOperation(String featureName, String operationName) {
		this.featureName = featureName;
		this.operationName = operationName;
	}

	public String getFeatureName() {
		return featureName;
	}

	public String getOperationName() {
		return operationName;
	}
}
