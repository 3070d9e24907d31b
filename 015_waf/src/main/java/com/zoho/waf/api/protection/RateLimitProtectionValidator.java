/*
 * Enforces a RateLimitProtectionRule on a single API request. checkProtection first builds a key
 * string from the rule's key map and the request's parameters, headers, path and remote address,
 * and skips the check when any part is missing. For APPSERVER scope it gets local windows from
 * WindowManager and blocks when any window's preRequest reports a violation. For SERVICE scope it
 * uses one server-scope window, and rolling windows with a HIP lock can be passed with a valid
 * captcha. The credit score, and any live window objects, are stored on the per-request
 * WAFAPITransaction.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.ratelimiter.RollingWindowRateLimitLockInfo;
import com.zoho.waf.agent.ratelimiter.Window;
import com.zoho.waf.agent.ratelimiter.WindowManager;
import com.zoho.waf.agent.ratelimiter.server.ServerLiveWindow;
import com.zoho.waf.agent.ratelimiter.server.ServerRollingWindow;
import com.zoho.waf.agent.ratelimiter.server.ServerScopeWindow;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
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

	public RateLimitProtectionValidator(WAFAgentProxy agentProxy, RateLimitProtectionRule config, HttpAPIDefinition apiDefinition) {
		super(config, apiDefinition);
		this.agentProxy = agentProxy;
		this.rateLimitProtectionRule = config;
	}

	/**
	 * Returns false when the key cannot be built, true when the request is allowed, and throws
	 * APIValidationException when it is blocked.
	 */
	@Override
	public boolean checkProtection() throws APIValidationException, APIParseException, RuleException {
		String requestRateLimitKey = this.constructRequestThrottleKey(this.apiDefinition, this.rateLimitProtectionRule);

		if (requestRateLimitKey == null) {
			// requestThrottleKey required number of values are null. So the throttle validation should be skipped.
			return false;
		}

		int rateLimitCreditScore = this.rateLimitProtectionRule.getRateLimitCreditScore();
		// A single timestamp is passed to every window so the later comparison with the lock's
		// violation time uses the same instant.
		long currentRequestArrivalTimeInMillis = System.currentTimeMillis();
		WAFAPITransaction wafapiTransaction = WAFAPITransaction.getInstance();
		wafapiTransaction.setRateLimitCreditScore(rateLimitCreditScore);

		try {
			if (this.rateLimitProtectionRule.getScope() == RateLimitProtectionRule.Scope.APPSERVER) {
				List<Window> windowList = WindowManager.processRequest(requestRateLimitKey, this.rateLimitProtectionRule);

				if (this.rateLimitProtectionRule.isLiveWindow()) {
					wafapiTransaction.setRateLimitAgentLiveWindowList(windowList);
				}

				// Windows are checked in list order; the first whose preRequest returns true
				// throws, so the remaining windows are not consulted.
				for (Window window : windowList) {
					if (window.preRequest(rateLimitCreditScore, currentRequestArrivalTimeInMillis)) {
						// The error is logged only when the lock's recorded violation time equals
						// this request's arrival timestamp.
						if (currentRequestArrivalTimeInMillis == window.getLock().getViolatedTimeInMillis()) {
							window.getLock().logError(currentRequestArrivalTimeInMillis,
									this.rateLimitProtectionRule.toString());
						}
						throw new APIValidationException(APIValidationErrorCode.REQUEST_EXCEEDED_THROTTLE_LIMIT);
					}
				}
			}
			else {
				ServerScopeWindow serverScopeWindow = null;
				// A non-live window is found by key alone; a live window also takes the app name
				// and the app-server IP.
				if (!this.rateLimitProtectionRule.isLiveWindow()) {
					serverScopeWindow = WindowManager.getServerWindowInstance(requestRateLimitKey,
							this.rateLimitProtectionRule);
				}
				else {
					serverScopeWindow = WindowManager.getServerLiveWindowInstance(this.agentProxy.getWAFApp().getName(), NetworkUtil.getAppServerIP(), requestRateLimitKey, this.rateLimitProtectionRule);
					wafapiTransaction.setRateLimitServerLiveWindow((ServerLiveWindow) serverScopeWindow);
				}

				// A null window lets the request through to return true.
				if (serverScopeWindow != null
						&& serverScopeWindow.preRequest(rateLimitCreditScore, currentRequestArrivalTimeInMillis)) {
					// For a rolling server window with a HIP lock, a valid
					// captcha_digest/captcha_text pair allows the request despite the violation;
					// an invalid one throws HIP_REQUIRED instead of the throttle error.
					if (serverScopeWindow instanceof ServerRollingWindow
							&& ((RollingWindowRateLimitLockInfo) serverScopeWindow.getLock())
									.getLockType() == RateLimitRule.LockType.HIP) {

						if (((ServerRollingWindow) serverScopeWindow).verifyHip(
								this.apiDefinition.getParameter("captcha_digest"),
								this.apiDefinition.getParameter("captcha_text"))) {
							return true;
						}
						else {
							LOGGER.log(Level.SEVERE,
									"Invalid Captcha. Rate-limit key: {0}. Request blocked for URI : {1}, Remote Addr : {2}, Referrer: {3}",
									new Object[] { requestRateLimitKey, this.apiDefinition.getURI(),
											this.apiDefinition.getRemoteAddr(), this.apiDefinition.getHeader("Referer") });
							throw new APIValidationException(APIValidationErrorCode.HIP_REQUIRED);
						}
					}

					if (currentRequestArrivalTimeInMillis == serverScopeWindow.getLock().getViolatedTimeInMillis()) {
						serverScopeWindow.getLock().logError(currentRequestArrivalTimeInMillis,
								this.rateLimitProtectionRule.toString());
					}

					throw new APIValidationException(APIValidationErrorCode.REQUEST_EXCEEDED_THROTTLE_LIMIT);
				}
			}

			return true;
		} catch (APIValidationException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.INFO,
					"Ratelimit check has been skipped due to exception. RateLimitProtectionRule: {0}. Error-msg: {1}",
					new Object[] { this.rateLimitProtectionRule, e });
			return true;
		}
	}

	/**
	 * Builds segments of the form "_<type alias>.<name>=<value>". For example, SERVICE scope, app
	 * "crm", window ROLLING (ordinal 2) and keyMap {PARAM: [id]} with id=42 give "crm_2_pm.id=42".
	 */
	private String constructRequestThrottleKey(HttpAPIDefinition request, RateLimitProtectionRule rule) {
		StringBuilder requestThrottleKeyBuilder = new StringBuilder();
		// Only SERVICE keys get the app-name and window-ordinal prefix, so APPSERVER keys begin
		// with "_".
		if (rule.getScope() == RateLimitProtectionRule.Scope.SERVICE) {
			requestThrottleKeyBuilder.append(this.agentProxy.getWAFApp().getName() + "_" + rule.getWindow().ordinal());
		}
		Map<RateLimitProtectionRule.KeyType, List<String>> throttlesKeyMap = rule.getKeyMap();
		// Iterating KeyType.values() instead of the HashMap fixes the segment order as URL,
		// HEADER, PARAM, USER, DYNAMIC_KEY, PROXY.
		for (RateLimitProtectionRule.KeyType keyType : RateLimitProtectionRule.KeyType.values()) {
			List<String> keyNames = throttlesKeyMap.get(keyType);
			if (keyNames == null) {
				continue;
			}
			for (String keyName : throttlesKeyMap.get(keyType)) {
				String requestThrottleKey = null;
				requestThrottleKeyBuilder.append("_");
				requestThrottleKeyBuilder.append(keyType.getAliasName());
				requestThrottleKeyBuilder.append(".");
				switch (keyType) {
					case PARAM :
						requestThrottleKey = request.getParameter(keyName);
						requestThrottleKeyBuilder.append(keyName);
						requestThrottleKeyBuilder.append("="); // No I18N
						break;
					case HEADER :
						requestThrottleKey = request.getHeader(keyName);
						requestThrottleKeyBuilder.append(keyName);
						requestThrottleKeyBuilder.append("="); // No I18N
						break;
					// Only REMOTEIP supplies a value here; other user key names leave
					// requestThrottleKey null.
					case USER :
						RateLimitProtectionRule.UserKeysName userKeyName = RateLimitProtectionRule.UserKeysName
								.valueOf(keyName);
						requestThrottleKeyBuilder.append(userKeyName.getAliasName());
						requestThrottleKeyBuilder.append("="); // No I18N
						switch (userKeyName) {
							case REMOTEIP :
								String remoteIp = this.apiDefinition.getRemoteAddr();
								requestThrottleKey = remoteIp;
								break;
							default :
								break;
						}
						break;
					case URL :
						RateLimitProtectionRule.URLKeysName urlKeyName = RateLimitProtectionRule.URLKeysName
								.valueOf(keyName);
						requestThrottleKeyBuilder.append(urlKeyName.getAliasName());
						requestThrottleKeyBuilder.append("="); // No I18N
						switch (urlKeyName) {
							case PATH :
								if (!WAFCommonUtil.isValid(requestThrottleKey)) {
									requestThrottleKey = this.apiDefinition.getPath();
								}
								break;
							default :
								break;
						}
					// DYNAMIC_KEY and PROXY add only the alias and '.', leaving the value null.
					default :
						break;
				}
				// Any missing value makes the whole key null; for example, an absent "id"
				// parameter causes checkProtection to return false.
				if (requestThrottleKey == null) {
					return null;
				}
				requestThrottleKeyBuilder.append(requestThrottleKey);
			}

		}
		return requestThrottleKeyBuilder.toString();
	}

}
