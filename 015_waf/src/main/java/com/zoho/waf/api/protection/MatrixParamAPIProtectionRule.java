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
 * Whether matrix parameters (;name=value in a path segment) are allowed in the request URIs of the app.
 */
public class MatrixParamAPIProtectionRule extends HttpAPIProtectionRule {

	public static final String ALLOW_MATRIX_PARAM = "ALLOW_MATRIX_PARAM";

	private boolean allowMatrixParam;

	public MatrixParamAPIProtectionRule(WAFApp app, DataFormat data) throws RuleException, APIException {
		super(app, data);
		this.allowMatrixParam = WAFCommonUtil.toBoolean(data.get(ALLOW_MATRIX_PARAM));
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		data.put(ALLOW_MATRIX_PARAM, allowMatrixParam);
		return data;
	}
}
