/*
 * Caches an agent's remote configuration as JSON files on local disk, one fixed file per kind of
 * data. The constructor resolves a root directory from the proxy's cache path and lays out every
 * file path once. The portal file goes in a portal-id directory, app-level files go in an app-name
 * directory beneath it, and agent files go in data_store/<agentId> under the app. Each get method
 * reads its file through WAFConfigStoreUtil and wraps a GeneralException as a cache-read failure,
 * and each store method does the same for writes. Collections are first turned into a JSON array
 * by toOriginalData, which accepts only the JSON formatter.
 */
package com.zoho.waf.agent.store;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.error.WAFAgentException.WAFAgentErrorCode;
import com.zoho.waf.util.FileUtil;
import com.zoho.waf.util.JSONUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormatIterator;
import com.zoho.waf.util.format.FormatFactory;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Overrides the config-store get and store hooks so each maps onto one file in the local cache,
 * and adds agent-only files for heart beat, packages, evidence state and API records.
 */
public class WAFLocalCacheStore extends WAFRemoteConfigStore {

	private static final Logger LOGGER = Logger.getLogger(WAFLocalCacheStore.class.getName());
	
	/**
	 * Only used during construction, for the cache root path and for the portal id, app name and
	 * agent id that name the subdirectories.
	 */
	private final WAFAgentProxy agentProxy;
	
	/**
	 * All of these are assigned only in setLocalStoreDir, so paths are fixed for the life of the
	 * instance even if the proxy's portal, app or agent later change.
	 */
	private File localCacheDir;
	private File portalLocalFile;
	private File appDirectory;
	private File appLocalFile;
	private File apiLocalFile;
	private File protectionPolicyLocalFile;
	private File policyLocalFile;
	private File javaInstrumentationLocalFile;
	private File appProtectionsFile;
	private File agentLocalFile;
	private File agentPackagesLocalFile;
	private File roleFeatureOperationFile;
	private File evidenceProcessedAppPackagesFile;
	private File heartBeatFile;
	private File apiRecordDir;
	
	/**
	 * Fails with AGENT_INITIALISATION_FAILED if the cache root cannot be canonicalized, so a
	 * constructed instance always has every path set.
	 */
	public WAFLocalCacheStore(WAFAgentProxy agentProxy) throws WAFAgentException {
	
		this.agentProxy = agentProxy;
		setLocalStoreDir();
	}
	
	/**
	 * Builds the directory tree in three levels: root/Zoho_WAF, then the portal id, then the app
	 * name, with agent files one level further under data_store/<agentId>.
	 */
	private void setLocalStoreDir() throws WAFAgentException {
		
		String agentLocalCacheStore = agentProxy.getAgentLocalCacheStore();
		
		// Replace the "${home}" prefix with the user's home directory
		if(agentLocalCacheStore != null && agentLocalCacheStore.startsWith("${home}")) {
			
			// "${home}" is seven characters, so the rest is appended to USER_HOME as is;
			// "${home}/cache" becomes USER_HOME followed by "/cache".
			agentLocalCacheStore = agentLocalCacheStore.substring(7);
			agentLocalCacheStore = FileUtil.USER_HOME + agentLocalCacheStore;
		}
		
		// With a null cache path, File(null, child) yields the relative path "Zoho_WAF", which
		// canonicalization then resolves against the working directory.
		localCacheDir = new File(agentLocalCacheStore, "Zoho_WAF");
		
		try {
			// Canonical form makes the root absolute and strips "." and ".." parts, so every
			// derived path below is absolute too.
			localCacheDir = localCacheDir.getCanonicalFile();
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE,"Local cache directory initialize failed. Exception: {0}", e.getMessage());
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
		}
		
		// Only the root is created here; the portal, app, data_store and API_Record directories
		// are not created by this method.
		if(!localCacheDir.exists()) {
			WAFConfigStoreUtil.createDirectories(localCacheDir);
		}
		
		File portalDirectory = new File(localCacheDir, agentProxy.getWAFPortal().getPortalID());
		portalLocalFile = new File(portalDirectory, "portal.json");
		
		appDirectory = new File(portalDirectory, agentProxy.getWAFApp().getName());
		
		appLocalFile = new File(appDirectory, "app.json");
		apiLocalFile = new File(appDirectory, "api.json");
		
		roleFeatureOperationFile = new File(appDirectory, "role.json");
		
		protectionPolicyLocalFile = new File(appDirectory, "protectionPolicy.json");
		appProtectionsFile = new File(appDirectory, "apiProtection.json");
		policyLocalFile = new File(appDirectory, "policy.json");
		javaInstrumentationLocalFile = new File(appDirectory, "javainstrumentation.json");
		
		// Agent-level files sit under data_store/<agentId> inside the app directory, so agents of
		// one app share the app files but each keeps its own agent files.
		File dataStoreDirectory = new File(appDirectory, "data_store");
		
		File agentDirectory = new File(dataStoreDirectory, agentProxy.getWAFAgent().getAgentId());
		agentLocalFile = new File(agentDirectory, "agent.json");
		
		agentPackagesLocalFile = new File(agentDirectory, "agentPackage.json");
		
		evidenceProcessedAppPackagesFile = new File(agentDirectory, "evidenceProcessedAppPackages.json");
		heartBeatFile = new File(agentDirectory, "heartBeat.json");
		
		// Directory for timestamped record files written by storeAPIRecord and exposed through
		// getAPIRecordDir.
		apiRecordDir = new File(agentDirectory, "API_Record");
	}
	
	public File getLocalCacheDir() {
		return localCacheDir;
	}

	/**
	 * Returns what getDataFromJSONFile gives for portal.json; getPortalProtectionPolicy tests this
	 * result for null before using it.
	 */
	@Override
	public DataFormat getPortal() throws WAFAgentException {
	
		try {
			return WAFConfigStoreUtil.getDataFromJSONFile(portalLocalFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "Portal local cache file read failed. File: {0} and Exception: {1}", new Object[] {portalLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, e);
		}
	}

	@Override
	public DataFormat getApp() throws WAFAgentException {
		
		try {
			return WAFConfigStoreUtil.getDataFromJSONFile(appLocalFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "App local cache file read failed. File: {0} and Exception: {1}", new Object[] {appLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, e);
		}
	}
	
	@Override
	public DataFormat getProtectionPolicy() throws WAFAgentException {
		
		try {
			return WAFConfigStoreUtil.getDataFromJSONFile(protectionPolicyLocalFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "ProtectionPolicy local cache file read failed. File: {0} and Exception: {1}", new Object[] {protectionPolicyLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, e);
		}
	}

	/**
	 * Reads apiProtection.json, the file written by storeAppProtections, using the same
	 * read-failed code as the other config files.
	 */
	@Override
	protected DataFormat getAppProtectionsData() throws WAFAgentException {
		
		try {
			return WAFConfigStoreUtil.getDataFromJSONFile(appProtectionsFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "API Protections local cache file read failed. File: {0} and Exception: {1}", new Object[] {appProtectionsFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, e);
		}
	}

	/**
	 * Read as an iterator rather than a single object, matching storeAppRoleFeatureOperations,
	 * which writes the file through storeJSONToLocal.
	 */
	@Override
	public DataFormatIterator getAppRoleFeatureOperations() throws WAFAgentException {
		
		try {
			return WAFConfigStoreUtil.getDataAsIteratorFromJSONFile(roleFeatureOperationFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "App role file read failed. File: {0} and Exception: {1}", new Object[] {roleFeatureOperationFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, e);
		}
	}

	/**
	 * api.json holds the JSON array string written by storeAppAPI and is read back as a collection
	 * of entries.
	 */
	@Override
	public Collection<DataFormat> getAppAPI() throws WAFAgentException {
		
		try {
			return WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(apiLocalFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "App api file read failed. File: {0} and Exception: {1}", new Object[] {apiLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, e);
		}
	}

	@Override
	public Collection<DataFormat> getPolicy() throws WAFAgentException {
		
		try {
			return WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(policyLocalFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "Policy file read failed. File: {0} and Exception: {1}", new Object[] {policyLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, e);
		}
	}
	
	/**
	 * Reads the array written by storeJavaInstrumentationConfig; unlike that writer, a failure
	 * here uses the generic cache-read code.
	 */
	@Override
	public Collection<DataFormat> getJavaInstrumentationConfig() throws WAFAgentException {
		
		try {
			return WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(javaInstrumentationLocalFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "Java Instrumentation config file read failed. File: {0} and Exception: {1}", new Object[] {javaInstrumentationLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, e);
		}
	}

	@Override
	public DataFormat getAgent() throws WAFAgentException {
		
		try {
			return WAFConfigStoreUtil.getDataFromJSONFile(agentLocalFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "Agent local cache file read failed. File: {0} and Exception: {1}", new Object[] {agentLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, e);
		}
	}
	
	/**
	 * Not an override; reads the agent's heart beat file with the same read-failed code as the
	 * configuration files.
	 */
	public DataFormat getHeartBeatData() throws WAFAgentException {
		
		try {
			return WAFConfigStoreUtil.getDataFromJSONFile(heartBeatFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "Data Sync local cache file read failed. File: {0} and Exception: {1}", new Object[] {heartBeatFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, e);
		}
	}
	
	/**
	 * Unlike the other readers, this one and getEvidenceProcessedAppPackages pass GeneralException
	 * through unwrapped, so callers must handle it themselves.
	 */
	public Collection<DataFormat> getStoredAgentPackages() throws GeneralException {
		
		return WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(agentPackagesLocalFile);
	}

	public Collection<DataFormat> getEvidenceProcessedAppPackages() throws GeneralException {
		
		return WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(evidenceProcessedAppPackagesFile);
	}
	
	/**
	 * Has no file of its own; it reads portal.json on each call and returns its
	 * PORTAL_PROTECTION_POLICY children, or null when getPortal returns null.
	 */
	@Override
	public DataFormatIterator getPortalProtectionPolicy() throws WAFAgentException {
		
		DataFormat portalData = getPortal();
		if(portalData != null) {
			
			try {
				return portalData.getAllChildFormatIterator("PORTAL_PROTECTION_POLICY");
			}
			catch (GeneralException e) {
				LOGGER.log(Level.SEVERE, "Portal protection policy read failed with exception: {0}", e.getMessage());
				throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, e);
			}
		}
		return null;
	}
	
	/**
	 * Reads protectionPolicy.json on every call, so calling both this and getAPIProtectionPolicy
	 * reads the file twice; returns null when no data is returned.
	 */
	@Override
	public DataFormatIterator getAppProtectionPolicy() throws WAFAgentException {
		
		DataFormat protectionPolicyData = getProtectionPolicy();
		
		if(protectionPolicyData != null) {
			
			try {
				return protectionPolicyData.getAllChildFormatIterator("APP_PROTECTION_POLICY");
			}
			catch (GeneralException e) {
				LOGGER.log(Level.SEVERE, "App protection policy read failed with exception: {0}", e.getMessage());
				throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, e);
			}
		}
		return null;
	}
	
	/**
	 * Same file as getAppProtectionPolicy but takes the API_PROTECTION_POLICY children; a lookup
	 * failure is rethrown as a cache-read failure.
	 */
	@Override
	public DataFormatIterator getAPIProtectionPolicy() throws WAFAgentException {
		
		DataFormat protectionPolicyData = getProtectionPolicy();
		
		if(protectionPolicyData != null) {
			
			try {
				return protectionPolicyData.getAllChildFormatIterator("API_PROTECTION_POLICY");
			}
			catch (GeneralException e) {
				LOGGER.log(Level.SEVERE, "API protection policy read failed with exception: {0}", e.getMessage());
				throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_READ_FAILED, e);
			}
		}
		return null;
	}

	/**
	 * Writes the portal data to portal.json; any GeneralException from the write is logged and
	 * rethrown with the write-failed code.
	 */
	@Override
	public void storePortal(DataFormat portalData) throws WAFAgentException {
		
		try {
			WAFConfigStoreUtil.storeToLocal(portalData, portalLocalFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "Portal local cache file store failed. File: {0} and Exception: {1}", new Object[] {portalLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, e);
		}
	}

	@Override
	public void storeApp(DataFormat appData) throws WAFAgentException {
		
		try {
			WAFConfigStoreUtil.storeToLocal(appData, appLocalFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "APP local cache file store failed. File: {0} and Exception: {1}", new Object[] {appLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, e);
		}
	}

	@Override
	public void storeAgent(DataFormat agentData) throws WAFAgentException {
		
		try {
			WAFConfigStoreUtil.storeToLocal(agentData, agentLocalFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "Agent local cache file store failed. File: {0} and Exception: {1}", new Object[] {agentLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, e);
		}
	}

	@Override
	protected void storeAppProtections(DataFormat appProtection) throws WAFAgentException {
		
		try {
			WAFConfigStoreUtil.storeToLocal(appProtection, appProtectionsFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "App Protection local cache file store failed. File: {0} and Exception: {1}", new Object[] {appProtectionsFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, e);
		}
	}

	@Override
	protected void storeProtectionPolicy(DataFormat protectionPolicy) throws WAFAgentException {
		
		try {
			WAFConfigStoreUtil.storeToLocal(protectionPolicy, protectionPolicyLocalFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "protection policy local cache file store failed. File: {0} and Exception: {1}", new Object[] {protectionPolicyLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, e);
		}
	}

	/**
	 * Uses storeJSONToLocal because the data arrives as an iterator, not as a DataFormat or
	 * string.
	 */
	@Override
	public void storeAppRoleFeatureOperations(DataFormatIterator roleData) throws WAFAgentException {
		
		try {
			WAFConfigStoreUtil.storeJSONToLocal(roleData, roleFeatureOperationFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "App role local cache file store failed. File: {0} and Exception: {1}", new Object[] {roleFeatureOperationFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, e);
		}
	}

	/**
	 * Converts the collection to a JSON array string first. With a non-JSON formatter
	 * toOriginalData throws its own WAFAgentException, which is not a GeneralException and so
	 * passes this catch with the packages-initialisation code.
	 */
	@Override
	public void storeAppAPI(Collection<DataFormat> apiDataCollection) throws WAFAgentException {
		
		try {
			WAFConfigStoreUtil.storeToLocal(toOriginalData(apiDataCollection).toString(), apiLocalFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "App API cache to file failed. File: {0} and Exception: {1}", new Object[] {apiLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, e);
		}
	}
	
	/**
	 * A write failure here is reported as POLICY_LOCAL_CACHE_FAILED rather than the generic
	 * write-failed code.
	 */
	@Override
	public void storePolicy(Collection<DataFormat> policyDataCollection) throws WAFAgentException {
		
		try {
			WAFConfigStoreUtil.storeToLocal(toOriginalData(policyDataCollection).toString(), policyLocalFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "Policy local cache file store failed. File: {0} and Exception: {1}", new Object[] {policyLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.POLICY_LOCAL_CACHE_FAILED, e);
		}
	}
	
	/**
	 * Same conversion as storeAppAPI; a write failure is reported as
	 * JAVA_INSTRUMENTATION_CONFIG_LOCAL_CACHE_FAILED.
	 */
	@Override
	public void storeJavaInstrumentationConfig(Collection<DataFormat> javaInstrumentationConfigDataCollection) throws WAFAgentException {
		
		try {
			WAFConfigStoreUtil.storeToLocal(toOriginalData(javaInstrumentationConfigDataCollection).toString(), javaInstrumentationLocalFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "Java Instrumentation Config local cache file store failed. File: {0} and Exception: {1}", new Object[] {javaInstrumentationLocalFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.JAVA_INSTRUMENTATION_CONFIG_LOCAL_CACHE_FAILED, e);
		}
	}

	/**
	 * Counterpart of getHeartBeatData; it overwrites the agent's heart beat file with each call.
	 */
	public void storeHeartBeat(DataFormat heartBeatData) throws WAFAgentException {
		
		try {
			WAFConfigStoreUtil.storeToLocal(heartBeatData, heartBeatFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "Agent Sync local cache file store failed. File: {0} and Exception: {1}", new Object[] {heartBeatFile, e.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, e);
		}
	}

	/**
	 * The stored array is what getStoredAgentPackages reads back; the failure log omits the file
	 * name, unlike the other writers.
	 */
	public void storeAgentPackagesLocalCache(Collection<DataFormat> agentPackages) throws WAFAgentException {
		
		try {
			WAFConfigStoreUtil.storeToLocal(toOriginalData(agentPackages).toString(), agentPackagesLocalFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "WAF Agent packages change local cache store failed. Exception: {0}", e.getMessage());
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_REMOTE_CONFIG_CACHE_WRITE_FAILED, e);
		}
	}

	/**
	 * Synchronized on this instance, so concurrent writers of this file run one at a time; a
	 * failed write is only logged, so callers get no signal that it failed.
	 */
	public synchronized void storeEvidenceProcessedAppPackages(Collection<DataFormat> appPackages) {

		try {
			WAFConfigStoreUtil.storeToLocal(toOriginalData(appPackages).toString(), evidenceProcessedAppPackagesFile);
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "Failed to store list of packages whose evidence already processed", e);
		}
	}

	/**
	 * Each call writes a new file named from LocalDateTime.now(), so records accumulate under
	 * API_Record rather than replacing one another, and names differ only when the timestamps
	 * differ.
	 */
	public void storeAPIRecord(JSONArray apiRecordArr){
		LocalDateTime currentLocalDate = LocalDateTime.now();
		String uniqueFileName = "apiRecord-" + currentLocalDate + ".json";
		File apiRecordFile = new File(apiRecordDir, uniqueFileName);
		// Catches every Exception, so even a null array, which fails at toString, is logged and
		// not thrown.
		try {
			WAFConfigStoreUtil.storeToLocal(apiRecordArr.toString(),apiRecordFile);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Local file Store failed. File Name: {0} and Exception: {1}", new Object[] {apiRecordFile.getName(), e.getMessage()});
		}
	}

	public File getAPIRecordDir() {
		return apiRecordDir;
	}

	/**
	 * The parent of app.json is the app directory, so this removes all app files and the whole
	 * data_store subtree with agent files and API records; portal.json and the root remain.
	 */
	public void clearLocalCache() {
		
		FileUtil.deleteDir(appLocalFile.getParentFile());
	}
	
	/**
	 * Gives the collection in the store's native form for writing; only the JSON formatter is
	 * supported, and any other formatter throws with AGENT_PACKAGES_INITIALISATION_FAILED whatever
	 * the caller.
	 */
	private Object toOriginalData(Collection<DataFormat> dataCollection) throws WAFAgentException {
		
		if(getFormatter() == FormatFactory.JSON) {
			return JSONUtil.toJSONArray(dataCollection);
		}
		else {
			LOGGER.log(Level.SEVERE, "Invalid formatter factory: {0}", getFormatter());
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_PACKAGES_INITIALISATION_FAILED);
		}
	}
}
