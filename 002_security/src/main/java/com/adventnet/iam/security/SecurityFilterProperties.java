package com.adventnet.iam.security;

import com.adventnet.iam.filter.AuthenticationProviderImpl;
import com.zoho.security.cache.CacheConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The security filter's configuration, read from its properties. The filter of the application creates it once; the
 * request-time code finds it through {@link #getInstance(HttpServletRequest)}.
 */
public class SecurityFilterProperties {

	private static volatile SecurityFilterProperties instance;

	private final Properties properties;
	private final SecurityProvider securityProvider;
	private final PayloadEncryptionKeyManager payloadEncryptionKeyManager;
	private final AuthenticationProviderImpl authenticationProvider = new AuthenticationProviderImpl();
	private final Map<String, List<CacheConfiguration>> cacheConfigurations = new HashMap<>();

	public SecurityFilterProperties(Properties properties) throws ReflectiveOperationException {
		this.properties = properties;
		String provider = properties.getProperty("security.provider");
		this.securityProvider = provider != null ? (SecurityProvider) Class.forName(provider).getDeclaredConstructor().newInstance() : new SecurityProvider();
		String keyManager = properties.getProperty("payload.encryption.key.manager");
		this.payloadEncryptionKeyManager = keyManager != null ? (PayloadEncryptionKeyManager) Class.forName(keyManager).getDeclaredConstructor().newInstance() : null;
		// cache.pool.<POOL NAME>=<redis db>: the Redis pool of each rate-limit window
		for (String name : properties.stringPropertyNames()) {
			if (name.startsWith("cache.pool.")) {
				String poolName = name.substring("cache.pool.".length());
				List<CacheConfiguration> list = new ArrayList<>();
				list.add(new CacheConfiguration(poolName, 10, 2000, Integer.parseInt(properties.getProperty(name))));
				cacheConfigurations.put(poolName, list);
			}
		}
		instance = this;
	}

	public static SecurityFilterProperties getInstance(HttpServletRequest request) {
		return instance;
	}

	public static File getTempFileUploadDir() {
		File dir = new File(System.getProperty("security.tempfileupload.dir", System.getProperty("java.io.tmpdir")));
		dir.mkdirs();
		return dir;
	}

	public SecurityProvider getSecurityProvider() {
		return securityProvider;
	}

	public PayloadEncryptionKeyManager getPayloadEncryptionKeyManager() {
		return payloadEncryptionKeyManager;
	}

	public AuthenticationProviderImpl getAuthenticationProvider() {
		return authenticationProvider;
	}

	public List<CacheConfiguration> getCacheConfigurationList(String poolName) {
		return cacheConfigurations.get(poolName);
	}

	public int getMaxPartHeaderSize() {
		return Integer.parseInt(properties.getProperty("max.part.header.size", "-1"));
	}

	public boolean isEnableFileRuleOverrideOption() {
		return Boolean.parseBoolean(properties.getProperty("enable.file.rule.override"));
	}

	public boolean isenableReqInfoFileHashFromProperty() {
		return Boolean.parseBoolean(properties.getProperty("enable.reqinfo.file.hash"));
	}

	public String getreqInfoFileHashAlgorithmFromProperty() {
		return properties.getProperty("reqinfo.file.hash.algorithm", "SHA-256");
	}

	public boolean isIgnoreEmptyFile() {
		return Boolean.parseBoolean(properties.getProperty("ignore.empty.file"));
	}

	public boolean isEnablePayloadEncryptionKeyTimeout() {
		return Boolean.parseBoolean(properties.getProperty("enable.payload.encryption.key.timeout"));
	}
}
