/*
 * Holds one configuration tree received from a remote server in memory and serves its sections to
 * the agent. The PORTAL, APP and AGENT sections are each the first child of that name under the
 * root, and most app-level getters go one step further into the APP child. Two methods build new
 * aggregate containers from these pieces. storeToCache then reads each section and passes every
 * one that is present to a local cache store, adding the control server URL to the agent section
 * first.
 */
package com.zoho.waf.agent.store;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormatIterator;

import java.util.Collection;

/**
 * Holds the waf configuration received from remote server in memory
 */
public class WAFRemoteConfigInMemoryStore extends WAFRemoteConfigStore {

    /**
     * None of the getters read this; storeToCache writes it into the agent section under
     * CONTROL_SERVER_URL.
     */
    private final String controlServerURL;
    /**
     * Root of the remote tree. Every getter looks up its child again on each call, so results are
     * not cached in this object.
     */
    private final DataFormat data;

    public WAFRemoteConfigInMemoryStore(String controlServerURL, DataFormat data) {
        this.controlServerURL = controlServerURL;
        this.data = data;
    }

    @Override
    public DataFormat getPortal() throws WAFAgentException {
        return data.getFirstChildAsFormat("PORTAL");
    }

    @Override
    public DataFormat getApp() throws WAFAgentException {
        return data.getFirstChildAsFormat("APP");
    }

    @Override
    public DataFormatIterator getAppAPIProtections() throws WAFAgentException {
        try {
            DataFormat appData = getApp();
            // A GeneralException from building the iterator is rethrown as
            // APP_INITIALIZATION_FAILED. The other iterator getters in this class use the same
            // error code.
            DataFormatIterator appIterator = appData.getAllChildFormatIterator("API_PROTECTION");
            return appIterator;
        } catch (GeneralException e) {
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_INITIALIZATION_FAILED, e);
        }
    }

    @Override
    public DataFormat getAppProtection() throws WAFAgentException {
        DataFormat appData = getApp();
        return appData.getFirstChildAsFormat("APP_PROTECTION");
    }

    @Override
    protected DataFormat getAppProtectionsData() throws WAFAgentException {
        // Starts from a fresh container made by the store's formatter. It then adds the
        // API_PROTECTION entries and the APP_PROTECTION child, each only when its getter gives
        // non-null. The result has the same two child names that the local store reads from its
        // protections file, so it can be empty but is never partly filled with nulls.
        DataFormat appProtectionsData = getFormatter().newInstance();
        DataFormatIterator appAPIProtections = getAppAPIProtections();
        if ( appAPIProtections != null ) {
            appProtectionsData.putChildViaFormatIterator("API_PROTECTION", appAPIProtections);
        }
        DataFormat appProtectionData = getAppProtection();
        if ( appProtectionData != null ) {
            appProtectionsData.putChildViaFormat("APP_PROTECTION", appProtectionData);
        }
        return appProtectionsData;
    }

    @Override
    public DataFormat getProtectionPolicy() throws WAFAgentException {
        // This is not read from a section of the tree. It is rebuilt from the
        // APP_PROTECTION_POLICY and API_PROTECTION_POLICY children of APP, and either part is left
        // out when its getter returns null.
        DataFormat protectionPolicyData =  getFormatter().newInstance();
        DataFormatIterator appProtectionPolicy = getAppProtectionPolicy();
        if(appProtectionPolicy != null ) {
            protectionPolicyData.putChildViaFormatIterator("APP_PROTECTION_POLICY",  appProtectionPolicy);
        }
        DataFormatIterator apiProtectionPolicy = getAPIProtectionPolicy();
        if(apiProtectionPolicy != null ) {
            protectionPolicyData.putChildViaFormatIterator("API_PROTECTION_POLICY",   apiProtectionPolicy);
        }
        return protectionPolicyData;
    }

    @Override
    public DataFormatIterator getAppRoleFeatureOperations() throws WAFAgentException {
        try {
            DataFormat appData = getApp();
            // Role feature operations come from the ROLE children inside the APP section, not from
            // a separate section.
            DataFormatIterator appIterator = appData.getAllChildFormatIterator("ROLE");
            return appIterator;
        } catch (GeneralException e) {
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_INITIALIZATION_FAILED, e);
        }
    }

    /**
     * Method to get protection policy information of portal.
     * @return DataFormatIterator
     * @throws WAFAgentException
     */
    @Override
    public DataFormatIterator getPortalProtectionPolicy() throws WAFAgentException {
        DataFormat portalData = getPortal();
        // A missing portal section gives null instead of an exception. storeToCache and other
        // callers must handle that null.
        if (portalData != null) {
            try {
                return portalData.getAllChildFormatIterator("PORTAL_PROTECTION_POLICY");
            } catch (GeneralException e) {
                throw new WAFAgentException( WAFAgentException.WAFAgentErrorCode.APP_INITIALIZATION_FAILED, e);
            }
        }
        return null;
    }

    /**
     * Method to get protection policy information of application.
     * @return DataFormatIterator
     * @throws WAFAgentException
     */
    @Override
    public DataFormatIterator getAppProtectionPolicy() throws WAFAgentException {
        DataFormat appData = getApp();
        // When there is no APP section this returns null, so getProtectionPolicy simply leaves out
        // this part.
        if (appData != null) {
            try {
                return appData.getAllChildFormatIterator("APP_PROTECTION_POLICY");
            } catch (GeneralException e) {
                throw new WAFAgentException( WAFAgentException.WAFAgentErrorCode.APP_INITIALIZATION_FAILED, e);
            }
        }
        return null;
    }

    /**
     * Method to get API protection policy information of application.
     * @return DataFormatIterator
     * @throws WAFAgentException
     */
    @Override
    public DataFormatIterator getAPIProtectionPolicy() throws WAFAgentException {
        DataFormat appData = getApp();
        // Same null handling as getAppProtectionPolicy. Both feed getProtectionPolicy.
        if (appData != null) {
            try {
                return appData.getAllChildFormatIterator("API_PROTECTION_POLICY");
            } catch (GeneralException e) {
                throw new WAFAgentException( WAFAgentException.WAFAgentErrorCode.APP_INITIALIZATION_FAILED, e);
            }
        }
        return null;
    }

    /**
     * Method to get application API information of application.
     * @return Collection of DataFormat
     * @throws WAFAgentException
     */
    @Override
    public Collection<DataFormat> getAppAPI() throws WAFAgentException {
        DataFormat appData = getApp();
        return appData.getAllChildAsFormat("APP_HTTP_API");
    }

    /**
     * Method to get policy information of application.
     * @return Collection of DataFormat
     * @throws WAFAgentException
     */
    @Override
    public Collection<DataFormat> getPolicy() throws WAFAgentException {
        DataFormat appData = getApp();
        return appData.getAllChildAsFormat("POLICY");
    }

    /**
     * Method to get java instrumentation config information of application.
     * @return Collection of DataFormat
     * @throws WAFAgentException
     */
    @Override
    public Collection<DataFormat> getJavaInstrumentationConfig() throws WAFAgentException {
        DataFormat appData = getApp();
        // The child name is used as it stands. The cache only receives this data when the returned
        // collection passes WAFCommonUtil.isValid in storeToCache.
        return appData.getAllChildAsFormat("JAVA_INSTRUMENATION_CONFIG");
    }

    @Override
    public DataFormat getAgent() throws WAFAgentException {
        return data.getFirstChildAsFormat("AGENT");
    }

    /**
     * Method to store app details got from remote server to local cache.
     * @param localCacheStore
     * @throws WAFAgentException
     */
    public void storeToCache(WAFLocalCacheStore localCacheStore) throws WAFAgentException {

        // Sections are pushed in a fixed order: portal, app, protections, protection policy,
        // roles, APIs, policy, instrumentation config, then agent. Single objects are stored only
        // when non-null, and collections only when WAFCommonUtil.isValid accepts them. Any
        // WAFAgentException from a getter stops the remaining writes, so the sections stored
        // before it stay in the cache.
        DataFormat portal = getPortal();
        if ( portal != null ) {
            localCacheStore.storePortal( portal );
        }

        DataFormat app = getApp();
        if( app != null ) {
            localCacheStore.storeApp( app );
        }

        // The data comes from the aggregate built by getAppProtectionsData, not from a single
        // section of the tree.
        DataFormat appProtectionsData = getAppProtectionsData();
        if( appProtectionsData != null ) {
            localCacheStore.storeAppProtections( appProtectionsData );
        }

        DataFormat protectionPolicyData = getProtectionPolicy();
        if( protectionPolicyData != null ) {
            localCacheStore.storeProtectionPolicy( protectionPolicyData );
        }

        DataFormatIterator appRoleFeatureOperations = getAppRoleFeatureOperations();
        if(appRoleFeatureOperations != null) {
            localCacheStore.storeAppRoleFeatureOperations( appRoleFeatureOperations );
        }

        Collection<DataFormat> appAPI = getAppAPI();
        if( WAFCommonUtil.isValid(appAPI) ) {
            localCacheStore.storeAppAPI( appAPI );
        }

        Collection<DataFormat> policy = getPolicy();
        if( WAFCommonUtil.isValid(policy) ) {
            localCacheStore.storePolicy( policy );
        }

        Collection<DataFormat> javaInstrumentationConfig = getJavaInstrumentationConfig();
        if( WAFCommonUtil.isValid(javaInstrumentationConfig) ) {
            localCacheStore.storeJavaInstrumentationConfig( javaInstrumentationConfig );
        }

        DataFormat agent = getAgent();
        if( agent != null ) {
            // The URL is added to the agent data just before it is stored, so the cached agent
            // record carries the server the configuration came from.
            agent.put("CONTROL_SERVER_URL", controlServerURL );
            localCacheStore.storeAgent( agent );
        }
    }
}
