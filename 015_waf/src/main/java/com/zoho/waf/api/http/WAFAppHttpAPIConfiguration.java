package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.api.type.HttpAPIDefinition;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The HTTP APIs of the app. A request is matched to the API with its literal path before the APIs with a path
 * pattern, and to an API with an action parameter before one without.
 */
public class WAFAppHttpAPIConfiguration extends WAFAppAPIConfiguration {

	private static final Logger LOGGER = Logger.getLogger(WAFAppHttpAPIConfiguration.class.getName());

	public WAFAppHttpAPIConfiguration(WAFAgentProxy agentProxy) {
		super(agentProxy);
	}

	@Override
	public WAFAppAPI getAPI(APIDefinition request) throws APIException {
		WAFAppHttpAPI best = null;
		for (WAFAppAPI api : apis) {
			WAFAppHttpAPI httpAPI = (WAFAppHttpAPI) api;
			if (httpAPI.isMatched(request) && (best == null || rank(httpAPI) > rank(best))) {
				best = httpAPI;
			}
		}
		return best;
	}

	private static int rank(WAFAppHttpAPI api) {
		return (api.isPathPattern() ? 0 : 4) + (api.getActionParamName() != null ? 2 : 0) + (api.getMethod() != null ? 1 : 0);
	}

	public WAFAppAPI getAPI(WAFAppHttpAPI api) {
		return super.getAPI(api);
	}

	@Override
	public void handleAPINotFound(HttpAPIDefinition request) throws APIException {
		WAFAppHttpAPI learnedAPI = new WAFAppHttpAPI(agentProxy.getWAFApp(), request.getPath(), request.getMethod());
		synchronized (this) {
			if (getAPI(learnedAPI) == null) {
				addAPI(learnedAPI);
				LOGGER.log(Level.INFO, "Http API discovered. Path : {0}, Method : {1}", new Object[] { request.getPath(), request.getMethod() });
			}
		}
	}
}
