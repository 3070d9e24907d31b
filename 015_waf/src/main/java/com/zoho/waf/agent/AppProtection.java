/*
 * Holds an app's choice of rule for each of eleven protection kinds, keyed by the string constants
 * below. Each kind keeps a pair of fields: a rule name and the resolved rule object. The
 * constructor fills the pairs from a DataFormat. A plain string under a key is resolved through
 * the app as a named rule. For six kinds, a nested child under the key is instead built into an
 * inline rule; the five attack protections accept names only. The package-private setters keep
 * each pair consistent, and getData writes every pair back under the same keys, choosing the name
 * over the inline form.
 */
package com.zoho.waf.agent;

import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.protection.GeoFenceProtectionRule;
import com.zoho.waf.api.protection.HSTSAPIProtectionRule;
import com.zoho.waf.api.protection.HttpMethodProtectionRule;
import com.zoho.waf.api.protection.MatrixParamAPIProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionRule;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.api.protection.attack.pathtraversal.PathTraversalProtection;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances are read through the public getters; only code in this package can replace a rule
 * after construction.
 */
public class AppProtection implements DataFormattable {

	private static final Logger LOGGER = Logger.getLogger(AppProtection.class.getName());

	/**
	 * Each key is used both when reading in the constructor and when writing in getData, so
	 * changing a value changes the stored format in both directions.
	 */
	public static final String HSTS_PROTECTION = "HSTS_PROTECTION";
	public static final String PATH_TRAVERSAL_PROTECTION = "PATH_TRAVERSAL_PROTECTION";
	public static final String MATRIX_PARAM_PROTECTION = "MATRIX_PARAM_PROTECTION";
	public static final String METHOD_PROTECTION = "METHOD_PROTECTION";
	public static final String REMOTE_IP_PROTECTION = "REMOTE_IP_PROTECTION";
	public static final String SQL_INJECTION_PROTECTION = "SQL_INJECTION_PROTECTION";
	public static final String SSRF_PROTECTION = "SSRF_PROTECTION";
	public static final String XSS_PROTECTION = "XSS_PROTECTION";
	public static final String OS_COMMAND_INJECTION_PROTECTION = "OS_COMMAND_INJECTION_PROTECTION";
	public static final String CODE_INJECTION_PROTECTION = "CODE_INJECTION_PROTECTION";
	public static final String GEO_FENCE_PROTECTION = "GEO_FENCE_PROTECTION";
	
	/**
	 * In every name/rule pair, a non-null name means the rule is referenced by name and getData
	 * writes only that name. A null name with a non-null rule means the rule was defined inline
	 * and getData writes its full data. Both null means the protection is not configured and its
	 * key is left out.
	 */
	private String hstsProtectionRuleName;
	private HSTSAPIProtectionRule hstsProtectionRule;
	private String matrixParamProtectionRuleName;
	private MatrixParamAPIProtectionRule matrixParamProtectionRule;
	private String methodProtectionRuleName;
	private HttpMethodProtectionRule methodProtectionRule;
	private String remoteIpProtectionRuleName;
	private RemoteIPProtectionRule remoteIpProtectionRule;
	private String pathTraversalProtectionName;
	private PathTraversalProtection pathTraversalProtection;
	private String sqlInjectionProtectionName;
	private HttpAPIAttackProtection sqlInjectionProtection;
	private String ssrfProtectionName;
	private HttpAPIAttackProtection ssrfProtection;
	private String xssProtectionName;
	private HttpAPIAttackProtection xssProtection;
	private String osCommandInjectionProtectionName;
	private HttpAPIAttackProtection osCommandInjectionProtection;
	private String codeInjectionProtectionName;
	private HttpAPIAttackProtection codeInjectionProtection;
	private String geoFenceProtectionRuleName;
	private GeoFenceProtectionRule geoFenceProtection;
	
	/**
	 * Leaves every pair null, so getData returns an empty format until setters are called.
	 */
	public AppProtection() {
	}

	/**
	 * For each kind, a string value under the key takes precedence, and the nested child is
	 * consulted only when no string is present. The rule returned for a name must be of the
	 * field's type; otherwise the cast throws ClassCastException, which nothing here catches.
	 */
	public AppProtection(WAFApp app, DataFormat data) {

		this.hstsProtectionRuleName = data.getString(HSTS_PROTECTION);
		if (this.hstsProtectionRuleName != null) {
			this.hstsProtectionRule = (HSTSAPIProtectionRule) app.getAppOrDefaultAPIProtectionRule(this.hstsProtectionRuleName);
		} else {
			// Inline definition: the rule is built from the first child under the key. If
			// construction throws RuleException or APIException, the raw rule text is logged at
			// SEVERE and both fields of the pair stay null. The constructor then goes on to the
			// next kind, so getData later omits this key entirely.
			DataFormat hstsProtectionRuleData = data.getFirstChildAsFormat(HSTS_PROTECTION);
			if (hstsProtectionRuleData != null) {
				try {
					this.hstsProtectionRule = new HSTSAPIProtectionRule(app, hstsProtectionRuleData);
				} catch (RuleException | APIException t) {
					LOGGER.log(Level.SEVERE, "HSTS Protection Rule initialize failed with exception. Rule: " + hstsProtectionRuleData.getOriginal(), t);
				}
			}
		}
		
		// Same name-or-inline resolution as HSTS, for the matrix parameter rule.
		this.matrixParamProtectionRuleName = data.getString(MATRIX_PARAM_PROTECTION);
		if (this.matrixParamProtectionRuleName != null) {
			this.matrixParamProtectionRule = (MatrixParamAPIProtectionRule) app.getAppOrDefaultAPIProtectionRule(this.matrixParamProtectionRuleName);
		} else {
			DataFormat matrixParamProtectionRuleData = data.getFirstChildAsFormat(MATRIX_PARAM_PROTECTION);
			if (matrixParamProtectionRuleData != null) {
				try {
					this.matrixParamProtectionRule = new MatrixParamAPIProtectionRule(app, matrixParamProtectionRuleData);
				} catch (RuleException | APIException t) {
					LOGGER.log(Level.SEVERE, "Matrix param Protection Rule initialize failed with exception. Rule: " + matrixParamProtectionRuleData.getOriginal(), t);
				}
			}
		}
		
		// Same name-or-inline resolution, for the HTTP method rule.
		this.methodProtectionRuleName = data.getString(METHOD_PROTECTION);
		if (this.methodProtectionRuleName != null) {
			this.methodProtectionRule = (HttpMethodProtectionRule) app.getAppOrDefaultAPIProtectionRule(this.methodProtectionRuleName);
		} else {
			DataFormat methodProtectionRuleData = data.getFirstChildAsFormat(METHOD_PROTECTION);
			if (methodProtectionRuleData != null) {
				try {
					this.methodProtectionRule = new HttpMethodProtectionRule(app, methodProtectionRuleData);
				} catch (RuleException | APIException t) {
					LOGGER.log(Level.SEVERE, "Methods Protection Rule initialize failed with exception. Rule: " + methodProtectionRuleData.getOriginal(), t);
				}
			}
		}
		
		// Same name-or-inline resolution, for the remote IP rule.
		this.remoteIpProtectionRuleName = data.getString(REMOTE_IP_PROTECTION);
		if (this.remoteIpProtectionRuleName != null) {
			this.remoteIpProtectionRule = (RemoteIPProtectionRule) app.getAppOrDefaultAPIProtectionRule(this.remoteIpProtectionRuleName);
		} else {
			DataFormat remoteIpProtectionRuleData = data.getFirstChildAsFormat(REMOTE_IP_PROTECTION);
			if (remoteIpProtectionRuleData != null) {
				try {
					this.remoteIpProtectionRule = new RemoteIPProtectionRule(app, remoteIpProtectionRuleData);
				} catch (RuleException | APIException t) {
					LOGGER.log(Level.SEVERE, "Remote IP Protection Rule initialize failed with exception. Rule: " + remoteIpProtectionRuleData.getOriginal(), t);
				}
			}
		}
		
		// Same name-or-inline resolution, for path traversal protection.
		this.pathTraversalProtectionName = data.getString(PATH_TRAVERSAL_PROTECTION);
		if (this.pathTraversalProtectionName != null) {
			this.pathTraversalProtection = (PathTraversalProtection) app.getAppOrDefaultAPIProtectionRule(this.pathTraversalProtectionName);
		} else {
			DataFormat pathTraversalProtectionData = data.getFirstChildAsFormat(PATH_TRAVERSAL_PROTECTION);
			if (pathTraversalProtectionData != null) {
				try {
					this.pathTraversalProtection = new PathTraversalProtection(app, pathTraversalProtectionData);
				} catch (RuleException | APIException t) {
					LOGGER.log(Level.SEVERE, "Path traversal Protection Rule initialize failed with exception. Rule: " + pathTraversalProtectionData.getOriginal(), t);
				}
			}
		}
		
		// The five attack protections (SQL injection, SSRF, XSS, OS command injection, code
		// injection) are resolved only by name. A nested child under any of these keys is ignored,
		// leaving both fields null.
		this.sqlInjectionProtectionName = data.getString(SQL_INJECTION_PROTECTION);
		if (this.sqlInjectionProtectionName != null) {
			this.sqlInjectionProtection = (HttpAPIAttackProtection) app.getAppOrDefaultAPIProtectionRule(this.sqlInjectionProtectionName);
		}

		this.ssrfProtectionName = data.getString(SSRF_PROTECTION);
		if (this.ssrfProtectionName != null) {
			this.ssrfProtection = (HttpAPIAttackProtection) app.getAppOrDefaultAPIProtectionRule(this.ssrfProtectionName);
		}

		this.xssProtectionName = data.getString(XSS_PROTECTION);
		if (this.xssProtectionName != null) {
			this.xssProtection = (HttpAPIAttackProtection) app.getAppOrDefaultAPIProtectionRule(this.xssProtectionName);
		}

		this.osCommandInjectionProtectionName = data.getString(OS_COMMAND_INJECTION_PROTECTION);
		if (this.osCommandInjectionProtectionName != null) {
			this.osCommandInjectionProtection = (HttpAPIAttackProtection) app.getAppOrDefaultAPIProtectionRule(this.osCommandInjectionProtectionName);
		}

		this.codeInjectionProtectionName = data.getString(CODE_INJECTION_PROTECTION);
		if (this.codeInjectionProtectionName != null) {
			this.codeInjectionProtection = (HttpAPIAttackProtection) app.getAppOrDefaultAPIProtectionRule(this.codeInjectionProtectionName);
		}
		
		// Geo fence uses the same name-or-inline resolution as the first five kinds.
		this.geoFenceProtectionRuleName = data.getString(GEO_FENCE_PROTECTION);
		if (this.geoFenceProtectionRuleName != null) {
			this.geoFenceProtection = (GeoFenceProtectionRule) app.getAppOrDefaultAPIProtectionRule(this.geoFenceProtectionRuleName);
		} else {
			DataFormat geoFenceProtectionRuleData = data.getFirstChildAsFormat(GEO_FENCE_PROTECTION);
			if (geoFenceProtectionRuleData != null) {
				try {
					this.geoFenceProtection = new GeoFenceProtectionRule(app, geoFenceProtectionRuleData);
				} catch (RuleException | APIException t) {
					LOGGER.log(Level.SEVERE, "GeoFence Protection Rule initialize failed with exception. Rule: " + geoFenceProtectionRuleData.getOriginal(), t);
				}
			}
		}
	}
	
	/**
	 * Each getter returns the resolved rule, which is null when the kind was absent from the data
	 * or its inline definition failed to build; callers must handle null.
	 */
	public HSTSAPIProtectionRule getHstsProtectionRule() {
		return hstsProtectionRule;
	}
	
	public MatrixParamAPIProtectionRule getMatrixParamProtectionRule() {
		return matrixParamProtectionRule;
	}
	
	public HttpMethodProtectionRule getMethodProtectionRule() {
		return methodProtectionRule;
	}
	
	public RemoteIPProtectionRule getRemoteIPProtectionRule() {
		return remoteIpProtectionRule;
	}

	public PathTraversalProtection getPathTraversalProtection() {
		return pathTraversalProtection;
	}

	public HttpAPIAttackProtection getSQLInjectionProtection() {
		return sqlInjectionProtection;
	}

	public HttpAPIAttackProtection getSSRFProtection() {
		return ssrfProtection;
	}

	public HttpAPIAttackProtection getXSSProtection() {
		return xssProtection;
	}

	public HttpAPIAttackProtection getOsCommandInjectionProtection() {
		return osCommandInjectionProtection;
	}

	public HttpAPIAttackProtection getCodeInjectionProtection() {
		return codeInjectionProtection;
	}

	public GeoFenceProtectionRule getGeoFenceProtectionRule() {
		return geoFenceProtection;
	}

	/**
	 * Every setter stores the rule and sets the name to the rule's own getName(), or clears the
	 * name when the rule is null. A rule that was inline therefore becomes a by-name reference
	 * once set. For example, passing back the same inline rule makes the name non-null, so getData
	 * then writes only the name string instead of the nested data.
	 */
	void setHstsProtectionRule(HSTSAPIProtectionRule hstsProtectionRule) {
		this.hstsProtectionRule = hstsProtectionRule;
		if (this.hstsProtectionRule == null) {
			this.hstsProtectionRuleName = null;
		} else {
			this.hstsProtectionRuleName = hstsProtectionRule.getName();
		}
	}

	/**
	 * Same pairing rule as setHstsProtectionRule.
	 */
	void setMatrixParamProtectionRule(MatrixParamAPIProtectionRule matrixParamProtectionRule) {
		this.matrixParamProtectionRule = matrixParamProtectionRule;
		if (this.matrixParamProtectionRule == null) {
			this.matrixParamProtectionRuleName = null;
		} else {
			this.matrixParamProtectionRuleName = matrixParamProtectionRule.getName();
		}
	}

	/**
	 * Same pairing rule as setHstsProtectionRule.
	 */
	void setMethodProtectionRule(HttpMethodProtectionRule methodProtectionRule) {
		this.methodProtectionRule = methodProtectionRule;
		if (this.methodProtectionRule == null) {
			this.methodProtectionRuleName = null;
		} else {
			this.methodProtectionRuleName = methodProtectionRule.getName();
		}
	}
	
	/**
	 * Same pairing rule as setHstsProtectionRule.
	 */
	void setRemoteIpProtectionRule(RemoteIPProtectionRule remoteIpProtectionRule) {
		this.remoteIpProtectionRule = remoteIpProtectionRule;
		if (this.remoteIpProtectionRule == null) {
			this.remoteIpProtectionRuleName = null;
		} else {
			this.remoteIpProtectionRuleName = remoteIpProtectionRule.getName();
		}
	}

	/**
	 * Same pairing rule; note that this setter's name ends in Protection while its getter ends in
	 * ProtectionRule.
	 */
	void setGeoFenceProtection(GeoFenceProtectionRule geoFenceProtection) {
		this.geoFenceProtection = geoFenceProtection;
		if (this.geoFenceProtection == null) {
			this.geoFenceProtectionRuleName = null;
		} else {
			this.geoFenceProtectionRuleName = geoFenceProtection.getName();
		}
	}

	/**
	 * Same pairing rule as setHstsProtectionRule.
	 */
	void setPathTraversalProtection(PathTraversalProtection pathTraversalProtection) {
		this.pathTraversalProtection = pathTraversalProtection;
		if (this.pathTraversalProtection == null) {
			this.pathTraversalProtectionName = null;
		} else {
			this.pathTraversalProtectionName = pathTraversalProtection.getName();
		}
	}

	/**
	 * Attack-protection setters follow the same pairing rule; passing null removes the protection,
	 * so its key disappears from getData output.
	 */
	void setSQLInjectionProtection(HttpAPIAttackProtection sqlInjectionProtection) {
		this.sqlInjectionProtection = sqlInjectionProtection;
		if (sqlInjectionProtection == null) {
			this.sqlInjectionProtectionName = null;
		} else {
			this.sqlInjectionProtectionName = sqlInjectionProtection.getName();
		}
	}

	void setSSRFProtection(HttpAPIAttackProtection ssrfInjectionProtection) {
		this.ssrfProtection = ssrfInjectionProtection;
		if (ssrfInjectionProtection == null) {
			this.ssrfProtectionName = null;
		} else {
			this.ssrfProtectionName = ssrfInjectionProtection.getName();
		}
	}

	void setXSSProtection(HttpAPIAttackProtection xssProtection) {
		this.xssProtection = xssProtection;
		if (xssProtection == null) {
			this.xssProtectionName = null;
		} else {
			this.xssProtectionName = xssProtection.getName();
		}
	}

	void setOSCommandInjectionProtection(HttpAPIAttackProtection osCommandInjectionProtection) {
		this.osCommandInjectionProtection = osCommandInjectionProtection;
		if (osCommandInjectionProtection == null) {
			this.osCommandInjectionProtectionName = null;
		} else {
			this.osCommandInjectionProtectionName = osCommandInjectionProtection.getName();
		}
	}

	void setCodeInjectionProtection(HttpAPIAttackProtection rceProtection) {
		this.codeInjectionProtection = rceProtection;
		if (rceProtection == null) {
			this.codeInjectionProtectionName = null;
		} else {
			this.codeInjectionProtectionName = rceProtection.getName();
		}
	}

	/**
	 * Builds a new DataFormat from the given factory. Each kind is written under its constant key:
	 * the name when one is set, otherwise the rule's own getData output as a nested child,
	 * otherwise nothing. Passing the same formatter into the nested getData calls keeps the child
	 * data in the same format as the parent.
	 */
	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		if (this.hstsProtectionRuleName != null) {
			data.put(HSTS_PROTECTION, this.hstsProtectionRuleName);
		} else if (this.hstsProtectionRule != null) {
			data.putChildViaFormat(HSTS_PROTECTION, this.hstsProtectionRule.getData(formatter));
		}
		if (this.matrixParamProtectionRuleName != null) {
			data.put(MATRIX_PARAM_PROTECTION, this.matrixParamProtectionRuleName);
		} else if (this.matrixParamProtectionRule != null) {
			data.putChildViaFormat(MATRIX_PARAM_PROTECTION, this.matrixParamProtectionRule.getData(formatter));
		}
		if (this.methodProtectionRuleName != null) {
			data.put(METHOD_PROTECTION, this.methodProtectionRuleName);
		} else if (this.methodProtectionRule != null) {
			data.putChildViaFormat(METHOD_PROTECTION, this.methodProtectionRule.getData(formatter));
		}
		if (this.remoteIpProtectionRuleName != null) {
			data.put(REMOTE_IP_PROTECTION, this.remoteIpProtectionRuleName);
		} else if (this.remoteIpProtectionRule != null) {
			data.putChildViaFormat(REMOTE_IP_PROTECTION, this.remoteIpProtectionRule.getData(formatter));
		}
		if (this.pathTraversalProtectionName != null) {
			data.put(PATH_TRAVERSAL_PROTECTION, this.pathTraversalProtectionName);
		} else if (this.pathTraversalProtection != null) {
			data.putChildViaFormat(PATH_TRAVERSAL_PROTECTION, this.pathTraversalProtection.getData(formatter));
		}
		// The attack protections have no nested branch, which matches the constructor building
		// them only from names.
		if (this.sqlInjectionProtectionName != null) {
			data.put(SQL_INJECTION_PROTECTION, this.sqlInjectionProtectionName);
		}
		if (this.ssrfProtectionName != null) {
			data.put(SSRF_PROTECTION, this.ssrfProtectionName);
		}
		if (this.xssProtectionName != null) {
			data.put(XSS_PROTECTION, this.xssProtectionName);
		}
		if (this.osCommandInjectionProtectionName != null) {
			data.put(OS_COMMAND_INJECTION_PROTECTION, this.osCommandInjectionProtectionName);
		}
		if (this.codeInjectionProtectionName != null) {
			data.put(CODE_INJECTION_PROTECTION, this.codeInjectionProtectionName);
		}
		if (this.geoFenceProtectionRuleName != null) {
			data.put(GEO_FENCE_PROTECTION, this.geoFenceProtectionRuleName);
		} else if (this.geoFenceProtection != null) {
			data.putChildViaFormat(GEO_FENCE_PROTECTION, this.geoFenceProtection.getData(formatter));
		}
		return data;
	}
}
