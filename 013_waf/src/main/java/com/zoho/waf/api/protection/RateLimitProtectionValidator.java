/*
 * Enforces a rate-limit rule on the current API request. checkProtection first builds a throttle
 * key from the request's parameters, headers, path, a provider-supplied dynamic key or its client
 * address. It then gets either local windows (APPSERVER scope) or one server-side window for that
 * key from WindowManager. Each window's preRequest decides whether the limit is exceeded. An
 * exceeded HIP-locked rolling window lets the request through only if its captcha verifies; any
 * other exceeded window raises a throttle error. The credit score and any live windows are
 * recorded on the per-request WAFAPITransaction.
 */
package com.zoho.waf.api.protection;

import com.google.common.base.Splitter;
import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.ratelimiter.RollingWindowRateLimitLockInfo;
import com.zoho.waf.agent.ratelimiter.Window;
import com.zoho.waf.agent.ratelimiter.WindowManager;
import com.zoho.waf.agent.ratelimiter.agent.AgentRollingWindow;
import com.zoho.waf.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.waf.agent.ratelimiter.server.ServerLiveWindow;
import com.zoho.waf.agent.ratelimiter.server.ServerRollingWindow;
import com.zoho.waf.agent.ratelimiter.server.ServerScopeWindow;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.protection.rateLimitRule.RateLimitRule;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.NetworkUtil;
import com.zoho.waf.util.WAFCommonUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RateLimitProtectionValidator extends APIProtectionValidator {

	private static final Logger LOGGER = Logger.getLogger(RateLimitProtectionValidator.class.getName());

	private final WAFAgentProxy agentProxy;

	private final RateLimitProtectionRule rateLimitProtectionRule;

	private final WAFAppHttpAPI httpAPI;

	/**
	 * The config goes to the superclass and is also kept here with its rate-limit type, so its
	 * rate-limit getters can be called without casts.
	 */
	public RateLimitProtectionValidator(WAFAgentProxy agentProxy, RateLimitProtectionRule config, HttpAPIDefinition apiDefinition, WAFAppHttpAPI httpAPI) {
		super(config, apiDefinition);
		this.agentProxy = agentProxy;
		this.rateLimitProtectionRule = config;
		this.httpAPI = httpAPI;
	}

	@Override
	public boolean checkProtection() throws APIValidationException, APIParseException, RuleException {
		// A null key means some configured key part had no value in this request; the method then
		// returns false without touching any window.
		String requestRateLimitKey = constructRequestThrottleKey();
		if (requestRateLimitKey == null) {
			return false;
		}
		int rateLimitCreditScore = rateLimitProtectionRule.getRateLimitCreditScore();

		// One arrival time is captured and passed to every window, so all windows judge the
		// request at the same instant; it is also compared with the lock's violation time below.
		final long currentRequestArrivalTimeInMillis = System.currentTimeMillis();
		WAFAPITransaction wafapiTransaction = WAFAPITransaction.getInstance();
		// Set before any window is checked, so the transaction carries the score even when a check
		// throws.
		wafapiTransaction.setRateLimitCreditScore(rateLimitCreditScore);
		try {
			if (rateLimitProtectionRule.getScope() == RateLimitProtectionRule.Scope.APPSERVER) {
				List<Window> windowList = WindowManager.processRequest(requestRateLimitKey, rateLimitProtectionRule);
				if(rateLimitProtectionRule.isLiveWindow()) {
					wafapiTransaction.setRateLimitAgentLiveWindowList(windowList);
				}
				// The loop stops at the first window that throws; a HIP-locked window whose
				// captcha verifies does not throw, so the remaining windows are still checked.
				for(Window window : windowList) {
					if (window.preRequest(rateLimitCreditScore, currentRequestArrivalTimeInMillis)) {
						// Only agent rolling windows get the captcha path here, and their lock is
						// cast to RollingWindowRateLimitLockInfo to read its lock type.
						if(window instanceof AgentRollingWindow && ((RollingWindowRateLimitLockInfo) window.getLock()).getLockType() == RateLimitRule.LockType.HIP) {
							if(!((AgentRollingWindow) window).verifyHip(apiDefinition.getParameter("captcha_text"))) {
								LOGGER.log(Level.SEVERE, "Invalid Captcha. Rate-limit key: {0}. Request blocked for URI : {1}, Remote Addr : {2}, Referrer: {3}", new Object[] {requestRateLimitKey, apiDefinition.getURI(), apiDefinition.getRemoteAddr(), apiDefinition.getHeader("Referer")});
								throw new APIValidationException(APIValidationErrorCode.HIP_REQUIRED);
							}
						} else {
							// The error is logged only when the lock's violation time equals this
							// request's arrival time, so requests rejected later while the lock
							// holds do not log it again.
							if(currentRequestArrivalTimeInMillis ==	window.getLock().getViolatedTimeInMillis()) {
								window.getLock().logError(currentRequestArrivalTimeInMillis, rateLimitProtectionRule.toString());
							}
							throw new APIValidationException(APIValidationErrorCode.REQUEST_EXCEEDED_THROTTLE_LIMIT);
						}
					}
				}
			} else {
				ServerScopeWindow serverScopeWindow = null;
				// Looked up by the rule's window name; see getCacheConfiguration.
				CacheConfiguration cacheConfiguration = getCacheConfiguration(rateLimitProtectionRule, apiDefinition);

				// A non-live window is fetched by throttle key alone. A live window is also keyed
				// by the app name and this server's IP, and it is stored on the transaction.
				if (!rateLimitProtectionRule.isLiveWindow()) {
					serverScopeWindow = WindowManager.getServerWindowInstance(requestRateLimitKey, rateLimitProtectionRule, cacheConfiguration);
				} else {
					serverScopeWindow = WindowManager.getServerLiveWindowInstance(agentProxy.getWAFApp().getName(), NetworkUtil.getAppServerIP(), requestRateLimitKey, rateLimitProtectionRule, cacheConfiguration);
					wafapiTransaction.setRateLimitServerLiveWindow((ServerLiveWindow)serverScopeWindow);
				}

				// If no server window is returned, the request is not throttled.
				if (serverScopeWindow != null && serverScopeWindow.preRequest(rateLimitCreditScore, currentRequestArrivalTimeInMillis)) {
					// The request is throttled unless the window is a server rolling window with a
					// HIP lock; only then is the captcha checked, using both the digest and the
					// text parameters.
					if(!(serverScopeWindow instanceof ServerRollingWindow) || ((RollingWindowRateLimitLockInfo) serverScopeWindow.getLock()).getLockType() != RateLimitRule.LockType.HIP) {
						if(currentRequestArrivalTimeInMillis == serverScopeWindow.getLock().getViolatedTimeInMillis()) {
							serverScopeWindow.getLock().logError(currentRequestArrivalTimeInMillis, rateLimitProtectionRule.toString());
						}
						throw new APIValidationException(APIValidationErrorCode.REQUEST_EXCEEDED_THROTTLE_LIMIT);
					} else {
						if(!((ServerRollingWindow) serverScopeWindow).verifyHip(apiDefinition.getParameter("captcha_digest"), apiDefinition.getParameter("captcha_text"))) {
							LOGGER.log(Level.SEVERE, "Invalid Captcha. Rate-limit key: {0}. Request blocked for URI : {1}, Remote Addr : {2}, Referrer: {3}", new Object[] {requestRateLimitKey, apiDefinition.getURI(), apiDefinition.getRemoteAddr(), apiDefinition.getHeader("Referer")});
							throw new APIValidationException(APIValidationErrorCode.HIP_REQUIRED);
						}
					}
				}
			}
		} catch(APIValidationException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Ratelimit check has been skipped due to exception. RateLimitProtectionRule: {0}. Error-msg: {1}", new Object[] {rateLimitProtectionRule, e});
		}
		return true;
	}


	/**
	 * Builds the key as an optional "appName_windowOrdinal" prefix followed by one
	 * "_alias.name=value" part per configured key. For example, SERVICE scope, app "app", window
	 * ordinal 1 and a PARAM key "id" with value 42 give "app_1_<paramAlias>.id=42". Parts follow
	 * KeyType declaration order, not map order, so the same rule always yields the same layout.
	 */
	private String constructRequestThrottleKey() throws APIValidationException {
		StringBuilder requestThrottleKeyBuilder = new StringBuilder();
		// Other scopes have no prefix, so their key starts with "_".
		if(rateLimitProtectionRule.getScope() == RateLimitProtectionRule.Scope.SERVICE) {
			requestThrottleKeyBuilder.append(agentProxy.getWAFApp().getName() + "_" + rateLimitProtectionRule.getWindow().ordinal());
		}
		Map<RateLimitProtectionRule.KeyType, List<String>> throttlesKeyMap = rateLimitProtectionRule.getKeyMap();

		for(RateLimitProtectionRule.KeyType keyType: RateLimitProtectionRule.KeyType.values()) {
			List<String>keyNames = throttlesKeyMap.get(keyType);
			if(keyNames == null) {
				continue;
			}
			for(String keyName : throttlesKeyMap.get(keyType)) {
				String requestThrottleKey = null;

				requestThrottleKeyBuilder.append("_");
				requestThrottleKeyBuilder.append(keyType.getAliasName());
				requestThrottleKeyBuilder.append(".");

				switch(keyType) {
					case PARAM:
						requestThrottleKey = apiDefinition.getParameter(keyName);
						requestThrottleKeyBuilder.append(keyName);
						requestThrottleKeyBuilder.append("=");
						break;
					case HEADER:
						requestThrottleKey = apiDefinition.getHeader(keyName);
						requestThrottleKeyBuilder.append(keyName);
						requestThrottleKeyBuilder.append("=");
						break;
					case URL:
						// An unknown name makes valueOf throw IllegalArgumentException. This runs
						// before checkProtection's try block, so that exception reaches
						// checkProtection's caller.
						RateLimitProtectionRule.URLKeysName urlKeyName = RateLimitProtectionRule.URLKeysName.valueOf(keyName);
						requestThrottleKeyBuilder.append(urlKeyName.getAliasName());
						requestThrottleKeyBuilder.append("=");

						switch(urlKeyName) {
							case PATH:
								if(!WAFCommonUtil.isValid(requestThrottleKey)) {
									requestThrottleKey = apiDefinition.getPath();
								}
								break;
							case DYNAMIC_KEY:
								try {
									// If the provider throws, the key value stays null, which
									// abandons the whole key below.
									requestThrottleKey = agentProxy.getWAFConfigurationProvider().getDynamicRateLimitProtectionKey(apiDefinition, httpAPI, rateLimitProtectionRule, rateLimitProtectionRule.getName());
								} catch (Exception e) {
									LOGGER.log(Level.WARNING, "Exception occurred while getting dynamic rate limit key, Rate Limit Protection key: {0}", rateLimitProtectionRule);
								}
								break;

						}

						break;
					case USER:
						RateLimitProtectionRule.UserKeysName userKeyName = RateLimitProtectionRule.UserKeysName.valueOf(keyName);

						requestThrottleKeyBuilder.append(userKeyName.getAliasName());
						requestThrottleKeyBuilder.append("=");

						switch(userKeyName) {
							case REMOTEIP:

								// Without a proxy list or a non-empty X-Forwarded-For header, the
								// remote address is the key value.
								String remoteIp = apiDefinition.getRemoteAddr();
								List<String> proxyIPList = agentProxy.getWAFConfigurationProvider().getProxyIPList();
								String xForwardedFor = apiDefinition.getHeader("X-Forwarded-For");
								// Proxied request: the remote address and every hop after the client must be a known proxy
								if(proxyIPList != null && xForwardedFor != null && !xForwardedFor.isEmpty()) {
									if(!proxyIPList.contains(remoteIp)) {
										LOGGER.log(Level.SEVERE, "This is a proxy request. Remote IP '{0}' is not allowed", remoteIp);
										throw new APIValidationException(APIValidationErrorCode.UNAUTHORIZED_PROXY_REQUEST);
									}
									List<String> xForwardedForIpList = Splitter.on(',').splitToList(xForwardedFor);
									// Starts at index 1 because the first entry is taken as the
									// client, not a proxy.
									for(int i = 1; i < xForwardedForIpList.size(); ++i) {
										String xForwardedForIp = xForwardedForIpList.get(i).trim();
										if(!proxyIPList.contains(xForwardedForIp)) {
											LOGGER.log(Level.SEVERE, "This is a proxy request. Proxy IP '{0}' from 'X-Forwared-For' header is not allowed", xForwardedForIp);
											throw new APIValidationException(APIValidationErrorCode.UNAUTHORIZED_PROXY_REQUEST);
										}
									}
									requestThrottleKey = xForwardedForIpList.get(0).trim();
								} else {
									requestThrottleKey = remoteIp;
								}
								break;
						}
						break;
				}
				// A single missing value makes the whole key null, so checkProtection skips the
				// rule.
				if(requestThrottleKey == null) {
					return null;
				}
				requestThrottleKeyBuilder.append(requestThrottleKey);
			}
		}

		return requestThrottleKeyBuilder.toString();
	}

	/**
	 * Returns the first configuration the app lists for the rule's window name.
	 */
	private CacheConfiguration getCacheConfiguration(RateLimitProtectionRule rateLimitProtectionRule, HttpAPIDefinition request) {
		List<CacheConfiguration> cacheConfigurationList = this.agentProxy.getWAFApp().getCacheConfiguration(rateLimitProtectionRule.getWindow().name());
		return cacheConfigurationList.get(0);
	}
}
