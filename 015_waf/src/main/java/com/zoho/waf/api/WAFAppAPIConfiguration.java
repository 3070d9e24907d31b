package com.zoho.waf.api;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.http.WAFAppHttpAPIConfiguration;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.api.type.HttpAPIDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The APIs of the app. The app's configuration holds one configuration per protocol (getInstance /
 * getProtocolConfiguration); a protocol configuration holds the APIs of that protocol and finds the API a request calls.
 */
public class WAFAppAPIConfiguration {

	private static final Logger LOGGER = Logger.getLogger(WAFAppAPIConfiguration.class.getName());

	protected final WAFAgentProxy agentProxy;
	private final Map<String, WAFAppAPIConfiguration> protocolConfigurations = new ConcurrentHashMap<>();
	protected final List<WAFAppAPI> apis = new CopyOnWriteArrayList<>();

	public WAFAppAPIConfiguration(WAFAgentProxy agentProxy) {
		this.agentProxy = agentProxy;
	}

	/**
	 * The configuration of the protocol, created when the protocol has none yet.
	 */
	public WAFAppAPIConfiguration getInstance(WAFAgentProxy agentProxy, APIDefinition.PROTOCOL protocol) {
		return protocolConfigurations.computeIfAbsent(protocol.name(), name -> newProtocolConfiguration(agentProxy, protocol));
	}

	private static WAFAppAPIConfiguration newProtocolConfiguration(WAFAgentProxy agentProxy, APIDefinition.PROTOCOL protocol) {
		switch (protocol) {
			case HTTP:
			default:
				return new WAFAppHttpAPIConfiguration(agentProxy);
		}
	}

	public WAFAppAPIConfiguration getProtocolConfiguration(APIDefinition.PROTOCOL protocol) {
		return protocolConfigurations.get(protocol.name());
	}

	public Map<String, WAFAppAPIConfiguration> getProtocolConfiguration() {
		return protocolConfigurations;
	}

	public void addAPI(WAFAppAPI api) throws APIException {
		if (getAPI(api) != null) {
			LOGGER.log(Level.SEVERE, "API already exists: {0}", api.getKey());
			throw new APIException(APIErrorCode.ERROR_API_ALREADY_EXISTS);
		}
		apis.add(api);
	}

	public void removeAPI(WAFAppAPI api) {
		apis.remove(api);
	}

	/**
	 * The configured API with the same key as the given one.
	 */
	public WAFAppAPI getAPI(WAFAppAPI api) {
		String key = api.getKey();
		for (WAFAppAPI configuredAPI : apis) {
			if (configuredAPI.getKey().equals(key)) {
				return configuredAPI;
			}
		}
		return null;
	}

	/**
	 * The API the request calls, or null.
	 */
	public WAFAppAPI getAPI(APIDefinition request) throws APIException {
		for (WAFAppAPI api : apis) {
			if (api.isMatched(request)) {
				return api;
			}
		}
		return null;
	}

	/**
	 * A request called no configured API while API discovery is on: the API is learned from it.
	 */
	public void handleAPINotFound(HttpAPIDefinition request) throws APIException {
		LOGGER.log(Level.FINE, "No API of the protocol {0} to learn from the request", request.getAPIProtocol());
	}

	public List<WAFAppAPI> getAPIs() {
		return new ArrayList<>(apis);
	}

	public List<WAFAppAPI> getConfigurations() {
		return getAPIs();
	}
}
