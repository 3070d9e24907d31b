package com.zoho.waf.api.auth;

import java.util.Map;

/**
 * A role of the app and the feature operations it grants (feature name to operation).
 */
public class WAFRoleFeatureOperation {

	private final String roleName;
	private final Map<String, WAFFeatureOperation> featureOperations;

	public WAFRoleFeatureOperation(String roleName, Map<String, WAFFeatureOperation> featureOperations) {
		this.roleName = roleName;
		this.featureOperations = featureOperations;
	}

	public String getRoleName() {
		return roleName;
	}

	/**
	 * @return true when the role grants the operation on the feature; an operation "all" grants every operation
	 */
	public boolean isAllowed(String featureName, String operationName) {
		WAFFeatureOperation featureOperation = featureOperations.get(featureName);
		if (featureOperation == null) {
			return false;
		}
		String granted = featureOperation.getOperationName();
		return "all".equalsIgnoreCase(granted) || (granted != null && granted.equalsIgnoreCase(operationName));
	}
}
