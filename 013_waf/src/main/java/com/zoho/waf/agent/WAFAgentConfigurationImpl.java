/*
 * Builds the agent's settings from a Properties object, either passed in directly or loaded from a
 * properties file at a given or default path. Each constructor runs the same sequence. The keys
 * are read into fields through the setters, then a portal ID and an app name are required. An
 * authenticator is created only when the config source is REMOTE. Fields are filled during
 * construction and only read afterwards through the getters.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.ConfigLocationUtil;
import com.zoho.waf.util.FileUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.constant.AgentConfigurationConstant;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFAgentConfigurationImpl implements WAFAgentConfiguration {

	private static final Logger LOGGER = Logger.getLogger(WAFAgentConfigurationImpl.class.getName());
	/**
	 * When non-null it is cast to Properties in initProperties(Object), so any other type fails
	 * there with a ClassCastException.
	 */
	protected Object object;
	protected String appName, portalID;

	private Properties properties;
	private String wafPropertiesLocation;
	private String wafServerHost;
	/**
	 * Stays -1 when no usable port is configured, because setAgentPort ignores zero and negative
	 * values.
	 */
	private int agentPort=-1;
	private String agentConfigLocation,agentConfigCache;
	private AgentConfigurationConstant.WAF_CONFIG_SOURCE_VALUE wafConfigSource;
	private String intraDCSystemAuthAlgorithm,intraDCSystemAuthKey;
	private AgentAuthenticator agentAuthenticator;
	
	public WAFAgentConfigurationImpl(Object object) throws WAFAgentException {
		this.object=object;
		initProperties();
	}

	public WAFAgentConfigurationImpl(String wafPropertiesFilePath) throws WAFAgentException {
		this.wafPropertiesLocation=wafPropertiesFilePath;
		initProperties();
	}
	public WAFAgentConfigurationImpl() throws WAFAgentException {
		initProperties();
	}
	private void initProperties() throws WAFAgentException {
		// Only the Object constructor sets object before this runs. The path and no-arg
		// constructors leave it null, so their properties come from a file.
		if(object!=null) {
			initProperties(object);
		}else {
			initProperties(getDefaultProperties());
		}
		// Runs after every key is read, so a missing waf.portal.id or waf.app.name aborts
		// construction with an exception.
		validateProperties();
		// A missing waf.config.source leaves the source null, so no authenticator is built and
		// getAgentAuthenticator returns null.
		if(getWAFConfigSource()==AgentConfigurationConstant.WAF_CONFIG_SOURCE_VALUE.REMOTE) {
			agentAuthenticator=new IntraDCSystemAuthenticator(getAppName(), intraDCSystemAuthAlgorithm, intraDCSystemAuthKey);
		}
	}

	protected void initProperties(Object object) throws WAFAgentException {
		this.properties=(Properties)object;
		this.appName = properties.getProperty("waf.app.name"); // NO I18N
		this.portalID = properties.getProperty("waf.portal.id"); // NO I18N
		setWafServerHost(properties.getProperty("waf.server.host")); // NO I18N
		setAgentPort(WAFCommonUtil.toInt(properties.getProperty("waf.agent.port"))); // NO I18N
		setWafConfigSource(properties.getProperty("waf.config.source")); // NO I18N
		setAgentConfigLocation(properties.getProperty("waf.config.location")); // NO I18N
		setAgentConfigCache(properties.getProperty("waf.config.cache")); // NO I18N
		setIntraDCSystemAuthKey(properties.getProperty("zoho.security.agent.authenticator.systemauth.intradc.privatekey")); // NO I18N
		// The algorithm defaults to MD5withRSA when the key is absent, while the private key has
		// no default and may be null.
		setIntraDCSystemAuthAlgorithm(properties.getProperty("zoho.security.agent.authenticator.systemauth.intradc.algorithm","MD5withRSA")); // NO I18N
	}

	private Properties getDefaultProperties() throws WAFAgentException {
		File wafPropertiesFile;
		// The default file's absolute path is stored so that the error log and the loader below
		// both use the same location.
		if(wafPropertiesLocation==null) {
			wafPropertiesFile=ConfigLocationUtil.getDefaultWAFPropertiesFile();
			this.wafPropertiesLocation=wafPropertiesFile.getAbsolutePath();
		}else {
			wafPropertiesFile=new File(wafPropertiesLocation);
		}
		if(!wafPropertiesFile.exists()){
			LOGGER.log(Level.SEVERE,"WAF properties not found. Configured file location: {0}", new Object[] {wafPropertiesLocation}); // NO I18N
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_CONFIGURATION_NOT_EXISTS);
		}
		return WAFCommonUtil.convertFileAsProperties(wafPropertiesLocation);
	}


	protected void validateProperties() throws WAFAgentException {
		if(getPortalID() == null) {
			LOGGER.log(Level.SEVERE, "Portal ID is Null"); //NO I18N
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PORTAL_NOT_CONFIGURED);
		}
		if(getAppName() == null) {
			LOGGER.log(Level.SEVERE, "App is null");// NO I18N
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_NOT_CONFIGURED);
		}
	}

	@Override
	public String getAppName() {
		return appName;
	}

	@Override
	public String getPortalID() {
		return portalID;
	}

	protected void setWafServerHost(String wafServerHost) {
		if(wafServerHost!=null) {
			this.wafServerHost = wafServerHost;
		}

	}
	@Override
	public String getWAFServerHost() {
		return wafServerHost;
	}

	protected void setAgentPort(int agentPort) {
		// For example, 8080 is stored, while 0 keeps the -1 default.
		if(agentPort>0) {
			this.agentPort=agentPort;
		}
	}
	@Override
	public int getAgentPort() {
		return agentPort;
	}

	protected void setWafConfigSource(String source) {
		if(source!=null) {
			// valueOf is case-sensitive and throws IllegalArgumentException for unknown names, so
			// "remote" fails while "REMOTE" matches.
			this.wafConfigSource = AgentConfigurationConstant.WAF_CONFIG_SOURCE_VALUE.valueOf(source);
		}
	}
	@Override
	public AgentConfigurationConstant.WAF_CONFIG_SOURCE_VALUE getWAFConfigSource() {
		return wafConfigSource;
	}

	@Override
	public String getAgentConfigLocation() {
		return agentConfigLocation;
	}
	protected void setAgentConfigLocation(String agentConfigLocation) {
		if(agentConfigLocation!=null) {
			this.agentConfigLocation = agentConfigLocation;
		}
	}

	@Override
	public String getAgentConfigCache() {
		// The fallback is applied at read time, so an unset cache always resolves to the user's
		// home directory.
		if(agentConfigCache==null) {
			return FileUtil.getUserHomeDir();
		}
		return agentConfigCache;
	}
	protected void setAgentConfigCache(String agentConfigCache) {
		// "${home}" means the default location in the user's home directory
		if(agentConfigCache!=null && !"${home}".equalsIgnoreCase(agentConfigCache)) { // NO I18N
			this.agentConfigCache=agentConfigCache;
		}
	}
	
	protected void setIntraDCSystemAuthKey(String systemAuthKey) {
		this.intraDCSystemAuthKey=systemAuthKey;
	}

	protected void setIntraDCSystemAuthAlgorithm(String intraDCSystemAuthAlgorithm) {
		this.intraDCSystemAuthAlgorithm=intraDCSystemAuthAlgorithm;
	}
	
	@Override
	public AgentAuthenticator getAgentAuthenticator() {
		return this.agentAuthenticator;
	}

}
