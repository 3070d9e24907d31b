/*
 * Serves and updates agent configuration held as JSON records for an app, its portal, its
 * protections and its protection policy. Each reader fetches one record, through the inherited
 * getApp or getPortal or the subclass hook getAppProtectionsData, and returns the children filed
 * under a fixed key. Each writer fetches the same record, sets one keyed child on it and hands the
 * whole record back to the matching store method, so the record's other children go back with it.
 * Protection and policy writes end in store hooks that refuse the call here, so they need a
 * subclass that overrides them.
 */
package com.zoho.waf.agent.store;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormatIterator;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WAFRemoteConfigStore extends WAFConfigStore {

	private static final Logger LOGGER = Logger.getLogger(WAFRemoteConfigStore.class.getName());

	@Override
	public FormatFactory getFormatter() {
		return FormatFactory.JSON;
	}
	
	/**
	 * Returns the app record's CONFIGURATION children; the portal record uses the same key, so the
	 * two sets are told apart only by which record is read.
	 */
	@Override
	public Collection<DataFormat> getAppConfiguration() throws WAFAgentException {
		DataFormat appData = getApp();
		return appData.getAllChildAsFormat("CONFIGURATION");
	}


	/**
	 * Returns null, not an empty collection, when getPortal yields no record, so callers must
	 * handle a missing portal apart from an empty configuration.
	 */
	@Override
	public Collection<DataFormat> getPortalConfiguration() throws WAFAgentException {
		DataFormat portalData = getPortal();
		if(portalData != null)
		{
			return portalData.getAllChildAsFormat("CONFIGURATION");
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public Collection<DataFormat> getAppRegex() throws WAFAgentException {
		DataFormat appData = getApp();
		return appData.getAllChildAsFormat("REGEX");
	}


	@Override
	public Collection<DataFormat> getAppDefaultReqHeaders() throws WAFAgentException {
		DataFormat appData = getApp();
		return appData.getAllChildAsFormat("DEFAULT_REQ_HEADER");
	}


	@Override
	public Collection<DataFormat> getAppDefaultParams() throws WAFAgentException {
		DataFormat appData = getApp();
		return appData.getAllChildAsFormat("DEFAULT_PARAM");
	}


	@Override
	public Collection<DataFormat> getAppDefaultCookie() throws WAFAgentException {
		DataFormat appData = getApp();
		return appData.getAllChildAsFormat("DEFAULT_COOKIE");
	}

	/**
	 * Returns an iterator over the API_PROTECTION children of the protections record, or null when
	 * the subclass has no such record. A GeneralException from the read is logged as SEVERE and
	 * rethrown as a WAFAgentException with the cache-read-failed code, keeping the original as the
	 * cause.
	 */
	@Override
	public DataFormatIterator getAppAPIProtections() throws WAFAgentException {
		DataFormat appProtections = getAppProtectionsData();
		if(appProtections != null)
		{
			try {
				return appProtections.getAllChildFormatIterator("API_PROTECTION");
			} catch (GeneralException e) {
				LOGGER.log(Level.SEVERE, "App API protections read failed. Exception: {0}", new Object[]{e.getMessage()});
				throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, e);
			}
		}
		else
		{
			return null;
		}
	}


	/**
	 * Takes only the first APP_PROTECTION child, matching storeAppProtection, which files a single
	 * DataFormat under that key; yields null when no protections record exists.
	 */
	@Override
	public DataFormat getAppProtection() throws WAFAgentException {
		DataFormat appProtections = getAppProtectionsData();
		if(appProtections != null)
		{
			return appProtections.getFirstChildAsFormat("APP_PROTECTION");
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Subclass hook for the record holding app and API protections; it may return null, which the
	 * readers pass on as null and the writers replace with an empty record.
	 */
	protected abstract DataFormat getAppProtectionsData() throws WAFAgentException;

	/**
	 * Left to each subclass; the config is not taken from the app or portal records this class
	 * reads.
	 */
	public abstract Collection<DataFormat> getJavaInstrumentationConfig() throws WAFAgentException;


	@Override
	public Collection<DataFormat> getAppTemplates() throws WAFAgentException {
		DataFormat appData = getApp();
		return appData.getAllChildAsFormat("TEMPLATE");
	}
	
	@Override
	public Collection<DataFormat> getAppUserThreatActor() throws WAFAgentException {
		DataFormat appData = getApp();
		return appData.getAllChildAsFormat("APP_USER_THREAT_ACTOR");
	}

	@Override
	public Collection<DataFormat> getPortalIPGroup() throws WAFAgentException {
		DataFormat portalData = getPortal();
		return portalData.getAllChildAsFormat("PORTAL_IP_GROUP");
	}
	
	@Override
	public Collection<DataFormat> getPortalUserThreatActor() throws WAFAgentException {
		DataFormat portalData = getPortal();
		return portalData.getAllChildAsFormat("PORTAL_USER_THREAT_ACTOR");
	}

	@Override
	public Collection<DataFormat> getPortalLocation() throws WAFAgentException {
		DataFormat portalData = getPortal();
		return portalData.getAllChildAsFormat("PORTAL_LOCATION");
	}

	/**
	 * Read-modify-write: fetch the app record, set its CONFIGURATION child to the new collection,
	 * then pass the whole record to storeApp. The other app writers below repeat these three steps
	 * with their own keys, in this order, because the child must be set before the record is
	 * handed to storeApp.
	 */
	@Override
	public void storeAppConfiguration(Collection<DataFormat> configurationDataCollection) throws WAFAgentException {
		DataFormat appData = getApp();
		appData.putChildViaFormat("CONFIGURATION", configurationDataCollection);
		storeApp(appData);
	}

	@Override
	public void storeAppRegexes(Collection<DataFormat> regexDataCollection) throws WAFAgentException {
		DataFormat appData = getApp();
		appData.putChildViaFormat("REGEX", regexDataCollection);
		storeApp(appData);
	}

	@Override
	public void storeAppDefaultReqHeaders(Collection<DataFormat> defaultReqHeaderDataCollection) throws WAFAgentException {
		DataFormat appData = getApp();
		appData.putChildViaFormat("DEFAULT_REQ_HEADER", defaultReqHeaderDataCollection);
		storeApp(appData);
	}

	@Override
	public void storeAppDefaultParams(Collection<DataFormat> defaultParamDataCollection) throws WAFAgentException {
		DataFormat appData = getApp();
		appData.putChildViaFormat("DEFAULT_PARAM", defaultParamDataCollection);
		storeApp(appData);
	}

	@Override
	public void storeAppDefaultCookie(Collection<DataFormat> defaultCookieDataCollection) throws WAFAgentException {
		DataFormat appData = getApp();
		appData.putChildViaFormat("DEFAULT_COOKIE", defaultCookieDataCollection);
		storeApp(appData);
	}
	
	@Override
	public void storeAppTemplates(Collection<DataFormat> templates) throws WAFAgentException {
		DataFormat appData = getApp();
		appData.putChildViaFormat("TEMPLATE", templates);
		storeApp(appData);
	}

	/**
	 * Starts from an empty JSON record when the subclass has none yet, sets API_PROTECTION, then
	 * calls storeAppProtections, which throws UNSUPPORTED_OPERATION unless a subclass overrides
	 * it.
	 */
	@Override
	public void storeAppAPIProtections(Collection<DataFormat> apiProtectionsDataIterator)
			throws WAFAgentException {
		DataFormat appProtectionsData = getOrCreateAppProtections();
		appProtectionsData.putChildViaFormat("API_PROTECTION", apiProtectionsDataIterator);
		storeAppProtections(appProtectionsData);
	}


	/**
	 * Files one DataFormat, not a collection, under APP_PROTECTION, which is why getAppProtection
	 * reads back only the first child.
	 */
	@Override
	public void storeAppProtection(DataFormat appProtectionData) throws WAFAgentException {
		DataFormat appProtectionsData = getOrCreateAppProtections();
		appProtectionsData.putChildViaFormat("APP_PROTECTION", appProtectionData);
		storeAppProtections(appProtectionsData);
	}

	/**
	 * The portal policy is kept inside the portal record itself, whereas the app and API policies
	 * below go to the separate protection-policy record.
	 */
	@Override
	public void storePortalProtectionPolicy(Collection<DataFormat> portakProtectionPolicyCollection)
			throws WAFAgentException {
		DataFormat portalData = getPortal();
		portalData.putChildViaFormat("PORTAL_PROTECTION_POLICY", portakProtectionPolicyCollection);
		storePortal(portalData);
	}

	/**
	 * App and API policies share one protection-policy record under the keys APP_PROTECTION_POLICY
	 * and API_PROTECTION_POLICY, so storing one leaves the other as the record already held it;
	 * the write needs a subclass override of storeProtectionPolicy.
	 */
	@Override
	public void storeAppProtectionPolicy(Collection<DataFormat> appProtectionPolicyCollection)
			throws WAFAgentException {
		DataFormat appProtectionsData = getOrCreateProtectionPolicy();
		appProtectionsData.putChildViaFormat("APP_PROTECTION_POLICY", appProtectionPolicyCollection);
		storeProtectionPolicy(appProtectionsData);
	}

	@Override
	public void storeAPIProtectionPolicy(Collection<DataFormat> apiProtectionPolicyCollection) throws WAFAgentException {
		DataFormat appProtectionsData = getOrCreateProtectionPolicy();
		appProtectionsData.putChildViaFormat("API_PROTECTION_POLICY", apiProtectionPolicyCollection);
		storeProtectionPolicy(appProtectionsData);
	}

	
	@Override
	public void storeAppUserThreatActor(Collection<DataFormat> userThreatActorData) throws WAFAgentException {
		DataFormat appData = getApp();
		appData.putChildViaFormat("APP_USER_THREAT_ACTOR", userThreatActorData);
		storeApp(appData);
	}
	
	/**
	 * Portal writers follow the same read-modify-write steps as the app writers, against the
	 * portal record and storePortal.
	 */
	@Override
	public void storePortalIPGroup(Collection<DataFormat> ipGroupData) throws WAFAgentException {
		DataFormat portalData = getPortal();
		portalData.putChildViaFormat("PORTAL_IP_GROUP", ipGroupData);
		storePortal(portalData);
	}

	@Override
	public void storePortalLocation(Collection<DataFormat> locationData) throws WAFAgentException {
		DataFormat portalData = getPortal();
		portalData.putChildViaFormat("PORTAL_LOCATION", locationData);
		storePortal(portalData);
	}
	
	@Override
	public void storePortalUserThreatActor(Collection<DataFormat> userThreatActorData) throws WAFAgentException {
		DataFormat portalData = getPortal();
		portalData.putChildViaFormat("PORTAL_USER_THREAT_ACTOR", userThreatActorData);
		storePortal(portalData);
	}
	
	/**
	 * Uses the same CONFIGURATION key as storeAppConfiguration, but on the portal record.
	 */
	@Override
	public void storePortalConfiguration(Collection<DataFormat> configurationDataCollection) throws WAFAgentException {
		DataFormat portalData = getPortal();
		portalData.putChildViaFormat("CONFIGURATION", configurationDataCollection);
		storePortal(portalData);
	}

	/**
	 * Never returns null: a missing protections record becomes a fresh empty instance from
	 * getFormatter, so the writers can always set a child on it.
	 */
	private DataFormat getOrCreateAppProtections() throws WAFAgentException {
		DataFormat appProtectionsData = getAppProtectionsData();
		if(appProtectionsData == null)
		{
			appProtectionsData = getFormatter().newInstance();
		}
		return appProtectionsData;
	}
	
	/**
	 * Same get-or-create rule, for the protection-policy record supplied by the inherited
	 * getProtectionPolicy.
	 */
	private DataFormat getOrCreateProtectionPolicy() throws WAFAgentException {
		DataFormat appProtectionsData = getProtectionPolicy();
		if(appProtectionsData == null)
		{
			appProtectionsData = getFormatter().newInstance();
		}
		return appProtectionsData;
	}

	/**
	 * The default refuses the write with UNSUPPORTED_OPERATION; a subclass that keeps protections
	 * must override this, or both protection writers fail after building the updated record.
	 */
	protected void storeAppProtections(DataFormat appProtection) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	/**
	 * Refuses by default as well; both storeAppProtectionPolicy and storeAPIProtectionPolicy end
	 * here.
	 */
	protected void storeProtectionPolicy(DataFormat appProtection) throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}

	/**
	 * Refuses with UNSUPPORTED_OPERATION until a subclass gives instrumentation config somewhere
	 * to be stored.
	 */
	protected void storeJavaInstrumentationConfig(Collection<DataFormat> javaInstrumentationConfigDataCollection)
			throws WAFAgentException {
		throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
	}
}
