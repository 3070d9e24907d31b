package com.zoho.waf.agent.store;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.ConfigLocationUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormatIterator;
import com.zoho.waf.util.format.FormatFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the waf configuration cache in local disk
 */
public class WAFLocalConfigStore extends WAFConfigStore {

    private static final Logger LOGGER = Logger.getLogger(WAFLocalConfigStore.class.getName());
    private File portalFile;
    private File appFile;
    private File agentFile;
    private File apiProtectionsFile;
    private File apiDir;
    private File roleFile;
    private File policyFile;
    private File protectionPolicyFile;

    /**
     * Constructor of WAFLocalConfigStore.
     * @param agentProxy
     * @throws WAFAgentException
     */
    public WAFLocalConfigStore(WAFAgentProxy agentProxy) throws WAFAgentException {
        setLocalStoreDir( agentProxy );
    }

    /**
     * Method to initialize files of local config store.
     * @param agentProxy
     * @throws WAFAgentException
     */
    private void setLocalStoreDir(WAFAgentProxy agentProxy) throws WAFAgentException {
        // A location set on the agent proxy takes precedence over the default configuration
        // directory. Every cache file below is resolved under this one directory.
        File localDir = agentProxy.getAgentConfigLocation() != null ? new File( agentProxy.getAgentConfigLocation() ) : ConfigLocationUtil.getDefaultWAFConfigurationDir();
        try {
            // Canonicalising fixes the directory to an absolute path once. An IOException here
            // fails construction with AGENT_INITIALISATION_FAILED, so no instance exists with its
            // file fields unset.
            localDir = localDir.getCanonicalFile();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Local config directory initialize failed. Exception: {0}", e.getMessage());
            throw new WAFAgentException( WAFAgentException.WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e );
        }
        // Only the paths are computed here and no file is checked for existence. A missing or
        // unreadable file shows up only when a getter reads it.
        portalFile = new File(localDir, "portal.xml");
        appFile = new File(localDir, "app.xml");
        agentFile = new File(localDir, "agent.xml");
        apiProtectionsFile = new File(localDir, "apiProtection.xml");
        apiDir = new File(localDir, "apis");
        roleFile = new File(localDir, "role.xml");
        policyFile = new File(localDir, "policy.xml");
        protectionPolicyFile = new File(localDir, "protectionPolicy.xml");
    }

    /**
     * Method to get format for config store.
     * @return FormatFactory.XML
     */
    @Override
    public FormatFactory getFormatter() {
        // All files in this store are XML, so every parsed result uses the XML format.
        return FormatFactory.XML;
    }

    @Override
    public void storeApp(DataFormat appData) throws WAFAgentException {
    }

    /**
     * Method to get portal information stored in portal file.
     * @return DataFormat
     * @throws WAFAgentException
     */
    @Override
    public DataFormat getPortal() throws WAFAgentException {
        try {
            // The file is parsed again on every call and nothing is cached. Each portal-derived
            // getter therefore re-reads portal.xml and sees any change made to it since the last
            // call.
            return WAFConfigStoreUtil.getDataFromXMLFile(portalFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal config file read failed. File: {0} and Exception: {1}", new Object[]{portalFile, e.getMessage()});
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED, e);
        }

    }

    /**
     * Method to get application information stored in app file.
     * @return DataFormat
     * @throws WAFAgentException
     */
    @Override
    public DataFormat getApp() throws WAFAgentException {
        try {
            return WAFConfigStoreUtil.getDataFromXMLFile(appFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App config file read failed. File: {0} and Exception: {1}", new Object[]{appFile, e.getMessage()});
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED, e);
        }

    }

    /**
     * Method to get Protection Policy Information stored in protection policy file.
     * @return DataFormat
     * @throws WAFAgentException
     */
    @Override
    public DataFormat getProtectionPolicy() throws WAFAgentException {
        try {
            return WAFConfigStoreUtil.getDataFromXMLFile(protectionPolicyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "ProtectionPolicy config file read failed. File: {0} and Exception: {1}", new Object[]{protectionPolicyFile, e.getMessage()});
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED, e);
        }
    }

    /**
     * Agent information is not read from local disk.
     * @return null
     * @throws WAFAgentException
     */
    @Override
    public DataFormat getAgent() throws WAFAgentException {
        // Although agent.xml has a path, agent data is never read from disk here. Callers always
        // get null from this store.
        return null;
    }

    @Override
    public void storeAppConfiguration(Collection<DataFormat> configurationDataCollection) throws WAFAgentException {

    }

    @Override
    public void storePortalConfiguration(Collection<DataFormat> configurationDataCollection) throws WAFAgentException {

    }

    /**
     * Method to get application configuration from app file stored in local disk.
     * @return Collection of DataFormat
     * @throws WAFAgentException
     */
    @Override
    public Collection<DataFormat> getAppConfiguration() throws WAFAgentException {
        DataFormat appData = getApp();
        if( appData != null ) {
            // This returns null only when getApp returns null, which is distinct from an app file
            // that has no CONFIGURATION children.
            return appData.getAllChildAsFormat("CONFIGURATION");
        }
        return null;
    }

    /**
     * Method to get portal configuration from portal file stored in local disk.
     * @return Collection of DataFormat
     * @throws WAFAgentException
     */
    @Override
    public Collection<DataFormat> getPortalConfiguration() throws WAFAgentException {
        DataFormat portalData = getPortal();
        if( portalData != null ) {
            return portalData.getAllChildAsFormat("CONFIGURATION");
        }
        return null;
    }

    /**
     * Method to get application regex information from app store in local disk.
     * @return Collection of DataFormat
     * @throws WAFAgentException
     */
    @Override
    public Collection<DataFormat> getAppRegex() throws WAFAgentException {
        DataFormat appData = getApp();
        if( appData != null ) {
            return appData.getAllChildAsFormat("REGEX");
        }
        return null;
    }

    /**
     * Method to get application protection details from api protection file stored in local disk.
     * @return DataFormat
     * @throws WAFAgentException
     */
    @Override
    public DataFormat getAppProtection() throws WAFAgentException {
        DataFormat appProtections = getAppProtections();
        if( appProtections != null ) {
            // Only the first APP_PROTECTION child is used, and any further ones are ignored. Both
            // this and getAppAPIProtections read apiProtection.xml separately.
            return appProtections.getFirstChildAsFormat("APP_PROTECTION");
        }
        return null;
    }

    /**
     * Method to get application default request header information stored in local disk.
     * @return  Collection of DataFormat
     * @throws WAFAgentException
     */
    @Override
    public Collection<DataFormat> getAppDefaultReqHeaders() throws WAFAgentException {
        DataFormat appData = getApp();
        if( appData != null ) {
            return appData.getAllChildAsFormat("DEFAULT_REQ_HEADER");
        }
        return null;
    }

    /**
     * Method to get application default parameter details stored in local disk.
     * @return Collection of DataFormat
     * @throws WAFAgentException
     */
    @Override
    public Collection<DataFormat> getAppDefaultParams() throws WAFAgentException {
        DataFormat appData = getApp();
        if( appData != null ) {
           return appData.getAllChildAsFormat("DEFAULT_PARAM");
        }
        return null;
    }

    /**
     * Method to get  application default cookie details from local disk.
     * @return Collection of DataFormat
     * @throws WAFAgentException
     */
    @Override
    public Collection<DataFormat> getAppDefaultCookie() throws WAFAgentException {
        DataFormat appData = getApp();
        if( appData != null ) {
            return appData.getAllChildAsFormat("DEFAULT_COOKIE");
        }
        return null;
    }

    /**
     * Method to get API protection information stored in protection file.
     * @return DataFormatIterator
     * @throws WAFAgentException
     */
    @Override
    public DataFormatIterator getAppAPIProtections() throws WAFAgentException {
        DataFormat appProtections = getAppProtections();
        if( appProtections != null ) {
            try {
                // A failure while walking API_PROTECTION children is reported with the same error
                // code as a failed file read.
                return appProtections.getAllChildFormatIterator("API_PROTECTION");
            } catch (GeneralException e) {
                LOGGER.log(Level.SEVERE, "App API protections read failed. Exception: {0}", new Object[]{e.getMessage()});
                throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED, e);
            }
        }
        return null;
    }

    /**
     * Method to get Application protection information stored in api protection file.
     * @return DataFormat
     * @throws WAFAgentException
     */
    private DataFormat getAppProtections() throws WAFAgentException {
        try {
            return WAFConfigStoreUtil.getDataFromXMLFile( apiProtectionsFile );
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App protections file read failed. File: {0} and Exception: {1}", new Object[]{apiProtectionsFile, e.getMessage()});
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED, e);
        }
    }

    /**
     * Method to get application role feature operation details from role file.
     * @return DataFormatIterator
     * @throws WAFAgentException
     */
    @Override
    public DataFormatIterator getAppRoleFeatureOperations() throws WAFAgentException {
        try {
            // This iterates the role entries of role.xml.
            return WAFConfigStoreUtil.getDataAsIteratorFromXMLFile(roleFile, "role");
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App role file read failed. File: {0} and Exception: {1}", new Object[]{roleFile, e.getMessage()});
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED, e);
        }
    }

    /**
     * Method to get API application information from the files of the api directory.
     * @return Collection of DataFormat
     * @throws WAFAgentException
     */
    @Override
    public Collection<DataFormat> getAppAPI() throws WAFAgentException {
        // The result is null, not an empty collection, when the directory is absent or has no
        // entries. Callers must handle null.
        if (apiDir.exists()) {
            File[] listOfFiles = apiDir.listFiles();
            if( listOfFiles.length > 0 ) {
                Collection<DataFormat> apiData = new ArrayList<>();
                // Every entry in the directory is parsed as a file of app-http-api records. The
                // order follows listFiles, which has no defined order, so results from several
                // files are not sorted.
                for (File file : listOfFiles) {
                    try {
                        Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromXMLFile(file, "app-http-api");
                        // A file that yields no records is skipped rather than treated as an
                        // error.
                        if( data != null ) {
                            apiData.addAll( data );
                        }
                    } catch (GeneralException e) {
                        LOGGER.log(Level.SEVERE, "App API file read failed. File: {0} and Exception: {1}", new Object[]{file, e.getMessage()});
                        // A single unreadable file aborts the whole read. No partial result from
                        // the files already parsed is returned.
                        throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED, e);
                    }
                }
                return apiData;
            }
        }
        return null;
    }

    /**
     * Method to get template details associated with the application from app store in local disk.
     * @return Collection of DataFormat
     * @throws WAFAgentException
     */
    @Override
    public Collection<DataFormat> getAppTemplates() throws WAFAgentException {
        DataFormat appData = getApp();
        if( appData != null ) {
            return appData.getAllChildAsFormat("TEMPLATE");
        }
        return null;
    }

    /**
     * Method to get Policy Information stored in policy file.
     * @return Collection of DataFormat
     * @throws WAFAgentException
     */
    @Override
    public Collection<DataFormat> getPolicy() throws WAFAgentException {
        try {
            // The policy file is read as a collection of policy records rather than as a single
            // document.
            return WAFConfigStoreUtil.getDataAsCollectionFromXMLFile(policyFile, "policy");
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Policy file read failed. File: {0} and Exception: {1}", new Object[]{policyFile, e.getMessage()});
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, e);
        }
    }

    /**
     * Method to get Application user threat actors' information stored in app file.
     * @return Collection of DataFormat
     * @throws WAFAgentException
     */
    @Override
    public Collection<DataFormat> getAppUserThreatActor() throws WAFAgentException {
        DataFormat appData = getApp();
        if( appData != null ) {
            return appData.getAllChildAsFormat("APP_USER_THREAT_ACTOR");
        }
        return null;
    }

    /**
     * Method to get Portal IP group list stored in portal file.
     * @return Collection of DataFormat
     * @throws WAFAgentException
     */
    @Override
    public Collection<DataFormat> getPortalIPGroup() throws WAFAgentException {
        DataFormat portalData = getPortal();
        if( portalData != null ) {
            return portalData.getAllChildAsFormat("PORTAL_IP_GROUP");
        }
        return null;
    }

    /**
     * Method to get Portal user threat actors' information stored in portal file.
     * @return Collection of DataFormat
     * @throws WAFAgentException
     */
    @Override
    public Collection<DataFormat> getPortalUserThreatActor() throws WAFAgentException {
        DataFormat portalData = getPortal();
        if( portalData != null ) {
            return portalData.getAllChildAsFormat("PORTAL_USER_THREAT_ACTOR");
        }
        return null;
    }

    /**
     * Method to get location information of Portal store in portal file.
     * @return Collection of DataFormat
     * @throws WAFAgentException
     */
    @Override
    public Collection<DataFormat> getPortalLocation() throws WAFAgentException {
        DataFormat portalData = getPortal();
        if( portalData != null ) {
            return portalData.getAllChildAsFormat("PORTAL_LOCATION");
        }
        return null;
    }

    /**
     * Method to get Portal protection policy information stored in portal file.
     * @return DataFormatIterator
     * @throws WAFAgentException
     */
    @Override
    public DataFormatIterator getPortalProtectionPolicy() throws WAFAgentException {
        DataFormat policyData = getPortal();
        // The portal document is parsed again here rather than shared with the other portal
        // getters.
        if( policyData != null ) {
            try {
                return policyData.getAllChildFormatIterator("PORTAL_PROTECTION_POLICY");
            } catch (GeneralException e) {
                LOGGER.log(Level.SEVERE, "Portal protections policy read failed. Exception: {0}", e.getMessage());
                throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED, e);
            }
        }
        return null;
    }

    /**
     * Method to get Application protection policy information stored in protection policy file.
     * @return DataFormatIterator
     * @throws WAFAgentException
     */
    @Override
    public DataFormatIterator getAppProtectionPolicy() throws WAFAgentException {
        // APP_PROTECTION_POLICY and API_PROTECTION_POLICY both come from protectionPolicy.xml.
        // Each getter parses that file on its own.
        DataFormat protectionPolicyData = getProtectionPolicy();
        if( protectionPolicyData != null ) {
            try {
                return protectionPolicyData.getAllChildFormatIterator("APP_PROTECTION_POLICY");
            } catch (GeneralException e) {
                LOGGER.log(Level.SEVERE, "App protections policy read failed. Exception: {0}", e.getMessage());
                throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED, e);
            }
        }
        return null;
    }

    /**
     * Method to get API protection policy information stored in protection policy file.
     * @return DataFormatIterator
     * @throws WAFAgentException
     */
    @Override
    public DataFormatIterator getAPIProtectionPolicy() throws WAFAgentException {
        DataFormat protectionPolicyData = getProtectionPolicy();
        if( protectionPolicyData != null ) {
            try {
                return protectionPolicyData.getAllChildFormatIterator("API_PROTECTION_POLICY");
            } catch (GeneralException e) {
                LOGGER.log(Level.SEVERE, "API rotection policy read failed. Exception: {0}", e.getMessage());
                throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED, e);
            }
        }
        return null;
    }

}
