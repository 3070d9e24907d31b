package com.zoho.waf.agent.store;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormatIterator;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collection;

/**
 * Source of the agent configuration (local configuration files, local cache, data fetched from the WAF server):
 * portal, app, agent, APIs, protections and policies as records. A kind of data the store does not hold is null;
 * a kind it cannot store is refused with UNSUPPORTED_OPERATION.
 */
public abstract class WAFConfigStore {

	public static final String DEFAULT_PROTECTION_POLICY = "DEFAULT_PROTECTION_POLICY";

	public abstract FormatFactory getFormatter();

	public abstract DataFormat getPortal() throws WAFAgentException;

	public abstract DataFormat getApp() throws WAFAgentException;

	public DataFormat getAgent() throws WAFAgentException {
		return null;
	}

	public Collection<DataFormat> getAppConfiguration() throws WAFAgentException {
		return null;
	}

	public Collection<DataFormat> getPortalConfiguration() throws WAFAgentException {
		return null;
	}

	public Collection<DataFormat> getAppRegex() throws WAFAgentException {
		return null;
	}

	public Collection<DataFormat> getAppDefaultReqHeaders() throws WAFAgentException {
		return null;
	}

	public Collection<DataFormat> getAppDefaultParams() throws WAFAgentException {
		return null;
	}

	public Collection<DataFormat> getAppDefaultCookie() throws WAFAgentException {
		return null;
	}

	public DataFormatIterator getAppAPIProtections() throws WAFAgentException {
		return null;
	}

	public DataFormat getAppProtection() throws WAFAgentException {
		return null;
	}

	public Collection<DataFormat> getAppTemplates() throws WAFAgentException {
		return null;
	}

	public Collection<DataFormat> getAppUserThreatActor() throws WAFAgentException {
		return null;
	}

	public Collection<DataFormat> getPortalIPGroup() throws WAFAgentException {
		return null;
	}

	public Collection<DataFormat> getPortalUserThreatActor() throws WAFAgentException {
		return null;
	}

	public Collection<DataFormat> getPortalLocation() throws WAFAgentException {
		return null;
	}

	public DataFormat getProtectionPolicy() throws WAFAgentException {
		return null;
	}

	public DataFormatIterator getAppRoleFeatureOperations() throws WAFAgentException {
		return null;
	}

	public Collection<DataFormat> getAppAPI() throws WAFAgentException {
		return null;
	}

	public Collection<DataFormat> getPolicy() throws WAFAgentException {
		return null;
	}

	public DataFormatIterator getPortalProtectionPolicy() throws WAFAgentException {
		return null;
	}

	public DataFormatIterator getAppProtectionPolicy() throws WAFAgentException {
		return null;
	}

	public DataFormatIterator getAPIProtectionPolicy() throws WAFAgentException {
		return null;
	}

	/**
	 * @return the default protection held by the app record (DEFAULT_PROTECTION), used when no app protection is configured
	 */
	public DataFormat getDefaultAppProtection() {
		try {
			DataFormat appData = getApp();
			return appData != null ? appData.getFirstChildAsFormat(WAFApp.DEFAULT_PROTECTION) : null;
		} catch (WAFAgentException e) {
			return null;
		}
	}

	/**
	 * @return the API protections of the default protection
	 */
	public DataFormatIterator getDefaultAPIProtections() {
		DataFormat defaultProtection = getDefaultAppProtection();
		try {
			return defaultProtection != null ? defaultProtection.getAllChildFormatIterator(WAFApp.API_PROTECTION) : null;
		} catch (GeneralException e) {
			return null;
		}
	}

	/**
	 * @return the default protection policy held by the protection policy record
	 */
	public DataFormat getDefaultProtectionPolicy() {
		try {
			DataFormat protectionPolicyData = getProtectionPolicy();
			return protectionPolicyData != null ? protectionPolicyData.getFirstChildAsFormat(DEFAULT_PROTECTION_POLICY) : null;
		} catch (WAFAgentException e) {
			return null;
		}
	}

	public void storePortal(DataFormat portalData) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storeApp(DataFormat appData) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storeAgent(DataFormat agentData) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storeAppConfiguration(Collection<DataFormat> configurationDataCollection) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storePortalConfiguration(Collection<DataFormat> configurationDataCollection) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storeAppRegexes(Collection<DataFormat> regexDataCollection) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storeAppDefaultReqHeaders(Collection<DataFormat> defaultReqHeaderDataCollection) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storeAppDefaultParams(Collection<DataFormat> defaultParamDataCollection) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storeAppDefaultCookie(Collection<DataFormat> defaultCookieDataCollection) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storeAppTemplates(Collection<DataFormat> templates) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storeAppAPIProtections(Collection<DataFormat> apiProtections) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storeAppProtection(DataFormat appProtectionData) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storePortalProtectionPolicy(Collection<DataFormat> protectionPolicyCollection) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storeAppProtectionPolicy(Collection<DataFormat> protectionPolicyCollection) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storeAPIProtectionPolicy(Collection<DataFormat> protectionPolicyCollection) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storeAppUserThreatActor(Collection<DataFormat> userThreatActorData) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storePortalIPGroup(Collection<DataFormat> ipGroupData) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storePortalLocation(Collection<DataFormat> locationData) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storePortalUserThreatActor(Collection<DataFormat> userThreatActorData) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storeAppRoleFeatureOperations(DataFormatIterator roleData) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storeAppAPI(Collection<DataFormat> apiDataCollection) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	public void storePolicy(Collection<DataFormat> policyDataCollection) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}
}
