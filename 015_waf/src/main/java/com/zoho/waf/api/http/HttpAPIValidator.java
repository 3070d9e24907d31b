/*
 * Checks one incoming HTTP request against the application's protection rules and throws at the
 * first check that fails. validate wraps validateInput and records every APIValidationException on
 * the access tracker as a block, tagged with an attack category taken from the exception, before
 * rethrowing it. validateInput first runs the ingress custom checks for each request component. It
 * then looks up the configured API rule and applies domain, IP, rate-limit, header, cookie, query,
 * body, authentication, CSRF, framing, CORS, authorization, cache and captcha checks in a fixed
 * order. The shared HttpAPIDefinition carries parsed input in and receives validated component
 * values, the matched API and flags back.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.AppProtection;
import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.core.type.IP;
import com.zoho.waf.agent.error.ProtectionPolicyException;
import com.zoho.waf.agent.http.HttpAPIAccessTracker;
import com.zoho.waf.agent.protection.policy.WAFProtectionPolicy;
import com.zoho.waf.agent.protection.policy.WAFProtectionPolicyValidator;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.protection.AuthenticationRule;
import com.zoho.waf.api.protection.AuthenticationValidator;
import com.zoho.waf.api.protection.AuthorizationRule;
import com.zoho.waf.api.protection.AuthorizationValidator;
import com.zoho.waf.api.protection.CORSAPIProtectionRule;
import com.zoho.waf.api.protection.CORSAPIProtectionValidator;
import com.zoho.waf.api.protection.CSRFProtectionRule;
import com.zoho.waf.api.protection.CSRFProtectionValidator;
import com.zoho.waf.api.protection.CaptchaProtectionRule;
import com.zoho.waf.api.protection.CaptchaProtectionValidator;
import com.zoho.waf.api.protection.FramingProtectionRule;
import com.zoho.waf.api.protection.FramingProtectionValidator;
import com.zoho.waf.api.protection.HttpCacheProtectionRule;
import com.zoho.waf.api.protection.HttpCacheProtectionValidator;
import com.zoho.waf.api.protection.RateLimitProtectionRule;
import com.zoho.waf.api.protection.RateLimitProtectionValidator;
import com.zoho.waf.api.protection.RemoteIPProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionValidator;
import com.zoho.waf.api.protection.UserProtectionValidator;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.event.AppAPIAccessEvent;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance is bound to the one request definition and one access tracker given to its
 * constructor, and it writes results back into both.
 */
public class HttpAPIValidator
{
	private static final Logger LOGGER=Logger.getLogger(HttpAPIValidator.class.getName());
	/**
	 * Event name used when a request from an IP flagged as malicious is only recorded as a
	 * suspected event, not blocked.
	 */
	private static final String MALICIOUS_IP_ACCESS="Malicious IP Access";

	private WAFAgentProxy agentProxy;
	private AppProtection appProtection;
	private HttpAPIDefinition inputAPIDefinition;
	/**
	 * Left null when the app has no ingress policies, and validateCustomProtection then does
	 * nothing.
	 */
	private HttpAPICustomProtectionValidator customProtectionValidator;
	private HttpAPIAccessTracker httpAPIAccessTracker;

	/**
	 * The app-level protection is read once here and later drives IP monitoring when the matched
	 * API has no enabled remote IP rule of its own.
	 */
	public HttpAPIValidator(WAFAgentProxy agentProxy, HttpAPIDefinition inputAPIDefinition, HttpAPIAccessTracker httpAPIAccessTracker)
	{
		this.agentProxy=agentProxy;
		this.appProtection=this.agentProxy.getWAFApp().getAppProtection();
		this.inputAPIDefinition=inputAPIDefinition;
		this.httpAPIAccessTracker=httpAPIAccessTracker;

		if(this.agentProxy.getWAFApp().getIngressPolicies()!=null)
		{
			this.customProtectionValidator=new HttpAPICustomProtectionValidator(this.agentProxy,inputAPIDefinition,httpAPIAccessTracker,this.agentProxy.getWAFApp().getIngressPolicies());
		}
	}

	/**
	 * Only APIValidationException is recorded as a block. ParseException and RuleException reach
	 * the caller without a tracker entry.
	 */
	public void validate() throws APIValidationException, ParseException, RuleException
	{
		try
		{
			validateInput();
		}
		catch(APIValidationException e)
		{
			// A null result still counts as a block, but through the overload with no attack
			// category.
			AttackMeta attackMeta=getAttackFromAPIValidationException(e);

			if(attackMeta!=null)
			{
				this.httpAPIAccessTracker.blocked(attackMeta);
			}
			else
			{
				this.httpAPIAccessTracker.blocked();
			}

			throw e;
		}
	}

	/**
	 * Picks the attack category for a failed request. A custom-protection failure caused by
	 * invalid input takes the first attack of the rule that matched, so a rule listing attacks [A,
	 * B] yields A, and a rule with a null or empty list yields OTHERS. Every other failure falls
	 * back to the attack meta of its error code.
	 */
	private AttackMeta getAttackFromAPIValidationException(APIValidationException e)
	{
		APIValidationErrorCode apiValidationErrorCode=e.getErrorCode();
		if(apiValidationErrorCode==APIValidationErrorCode.CUSTOM_PROTECTION_VALIDATION_FAILED && e.getCause() instanceof ValidationException)
		{
			ValidationException ve=(ValidationException) e.getCause();
			if(ve.getErrorCode()==ValidatorErrorCode.ERROR_INVALID_INPUT)
			{
				ValidationResult vr=ve.getValidationResult();
				Rule rule=vr.getRule();
				return rule.getAttacks()!=null && !rule.getAttacks().isEmpty() ? rule.getAttacks().get(0) : AttackMeta.OTHERS;
			}
		}

		return apiValidationErrorCode.getAttackMeta();		// This might be null
	}

	/**
	 * Order matters here. Custom checks run before the API lookup, later checks read component
	 * values that earlier steps store, and a committed CORS response ends the method early,
	 * skipping the response headers, authorization, cache, deferred body and captcha steps.
	 */
	public void validateInput() throws APIValidationException, ParseException, RuleException
	{
		String uri=inputAPIDefinition.getPath();
		String method=inputAPIDefinition.getMethod();
		String remoteIP=inputAPIDefinition.getRemoteAddr();

		// These run before the lookup, so ingress policies apply even when no API rule matches or
		// the lookup fails.
		validateCustomProtection(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.REMOTE_IP);
		validateCustomProtection(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.URI);
		validateCustomProtection(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.METHOD);
		validateCustomProtection(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.SCHEME);
		validateCustomProtection(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.DOMAIN);
		validateCustomProtection(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.PORT);
		validateCustomProtection(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.HEADER);
		validateCustomProtection(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.COOKIE);
		validateCustomProtection(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.QUERY_STRING);
		validateCustomProtection(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.QUERY_PARAM);
		validateCustomProtection(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.PARAM);

		Optional<WAFAppHttpAPI> httpAPIOptional;

		// APIValidationException thrown by lookupAPI, such as API_NOT_FOUND, is not caught here;
		// only APIException is wrapped as API_LOOKUP_FAILED.
		try
		{
			httpAPIOptional=lookupAPI(inputAPIDefinition);
		}
		catch(APIException e)
		{
			LOGGER.log(Level.SEVERE,"API lookup failed. Http Path : {0}, Method : {1}, Remote_IP: {2}",new Object[] {uri,method,remoteIP});
			throw new APIValidationException(APIValidationErrorCode.API_LOOKUP_FAILED,e);
		}

		if(httpAPIOptional.isPresent())
		{
			WAFAppHttpAPI httpAPI=httpAPIOptional.get();

			// The matched API is published to the transaction, the request definition and the
			// tracker so code outside this class can see which rule applied.
			WAFAPITransaction wafapiTransaction=WAFAPITransaction.getInstance();
			wafapiTransaction.setCurrentAppAPI(httpAPI);

			inputAPIDefinition.setAppAPI(httpAPI);
			this.httpAPIAccessTracker.setHttpAPIRule(httpAPI);

			try
			{
				// Any policy failure surfaces to callers as POLICY_VALIDATION_FAILED, with the
				// original exception kept as the cause.
				validateAPIPolicy(httpAPI.getAPIId());
			}
			catch(ValidationException e)
			{
				LOGGER.log(Level.SEVERE,"Protecton policy validation failed. Http API : {0}, Method : {1}, message: {2}",new Object[] {uri,method,e.getMessage()});
				throw new APIValidationException(APIValidationErrorCode.POLICY_VALIDATION_FAILED,e);
			}
		}

		// Each later rule is fetched through map on the Optional, so with no matched API every
		// API-specific check below sees null and is skipped.
		Optional<Rule> domainRuleOptional=httpAPIOptional.map(WAFAppHttpAPI::getDomainRule);

		if(domainRuleOptional.isPresent())
		{
			Rule domainRule=domainRuleOptional.get();

			String domainValue=inputAPIDefinition.getServerName();

			ValidationResult result;

			try{
				// The domain rule is matched against the request's server name. A parse error, a
				// validation error and a plain non-match each map to a different error code.
				result=Validator.validate(domainRule,domainValue);
			}
			catch(ParseException e)
			{
				LOGGER.log(Level.SEVERE,"Domain parsing failed. Http API : {0}, Method : {1}, Domain: {2}",new Object[] {uri,method,domainValue});
				throw new APIParseException(ParseErrorCode.DOMAIN_PARSING_FAILED,e);
			}
			catch(ValidationException e)
			{
				LOGGER.log(Level.SEVERE,"Domain validation failed. Http API : {0}, Method : {1}, Domain: {2}",new Object[] {uri,method,domainValue});
				throw new APIValidationException(APIValidationErrorCode.DOMAIN_VALIDATION_FAILED,e);
			}

			if(!result.isMatched())
			{
				LOGGER.log(Level.SEVERE,"Invalid domain value is passed. Http API : {0}, Method : {1}, Domain: {2}",new Object[] {uri,method,domainValue});
				throw new APIValidationException(APIValidationErrorCode.INVALID_DOMAIN);
			}
		}

		// An enabled API-level IP rule can block the request and then also drives monitoring.
		// Otherwise the app-level rule is used only for monitoring and never blocks here.
		RemoteIPProtectionRule apiRemoteIpProtectionRule=(RemoteIPProtectionRule)httpAPIOptional.map(WAFAppHttpAPI::getRemoteIPProtectionRule).orElse(null);

		if(apiRemoteIpProtectionRule!=null && apiRemoteIpProtectionRule.isEnabled())
		{
			RemoteIPProtectionValidator remoteIpValidator=new RemoteIPProtectionValidator(agentProxy,apiRemoteIpProtectionRule,inputAPIDefinition);

			if(!remoteIpValidator.checkProtection())
			{
				LOGGER.log(Level.SEVERE,"Remote IP validation failed. Http API : {0}, Method : {1}, Remote_IP: {2}",new Object[] {uri,method,remoteIP});
				throw new APIValidationException(APIValidationErrorCode.INVALID_REMOTE_IP);
			}

			monitorMaliciousRemoteIP(apiRemoteIpProtectionRule,remoteIP);
		}
		else if(this.appProtection!=null)
		{
			RemoteIPProtectionRule appRemoteIpProtectionRule=appProtection.getRemoteIPProtectionRule();

			monitorMaliciousRemoteIP(appRemoteIpProtectionRule,remoteIP);
		}

		// Unlike most rules below, the rate limit has no isEnabled check here; any rule attached
		// to the API is passed to its validator.
		RateLimitProtectionRule ratelimitProtectionRule=(RateLimitProtectionRule)httpAPIOptional.map(WAFAppHttpAPI::getRateLimitProtectionRule).orElse(null);

		if(ratelimitProtectionRule!=null)
		{
			RateLimitProtectionValidator rateLimitProtectionValidator=new RateLimitProtectionValidator(agentProxy,ratelimitProtectionRule,inputAPIDefinition);
			rateLimitProtectionValidator.checkProtection();
		}

		// The API's own content-length header rule wins. The agent default is the fallback, so
		// content length can be checked even for requests with no matched API.
		WAFAppHttpAPIRequestHeader contentLengthHeader=(WAFAppHttpAPIRequestHeader)httpAPIOptional.map(WAFAppHttpAPI::getContentLengthRequestHeader).orElse(null);

		if(contentLengthHeader==null)
		{
			contentLengthHeader=agentProxy.getDefaultContentLengthHeader();
		}

		if(contentLengthHeader!=null)
		{
			HttpRequestHeaderValidator requestHeaderValidator=new HttpRequestHeaderValidator(agentProxy,inputAPIDefinition,contentLengthHeader);
			requestHeaderValidator.validatingContentLengthRequestHeader();
		}

		// Header checks need both a matched API and the agent flag. Otherwise the parsed headers
		// are stored unchecked as the validated HEADER value, so later readers always find one.
		if(httpAPIOptional.isPresent() && agentProxy.isHeaderValidationEnabled())
		{
			HttpRequestHeaderValidator requestHeaderValidator=new HttpRequestHeaderValidator(agentProxy,inputAPIDefinition,httpAPIOptional.get());
			requestHeaderValidator.validate();
		}
		else
		{
			inputAPIDefinition.setValidatedComponentValue(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.HEADER,inputAPIDefinition.getParsedHeaderMap());
		}

		// Same fallback as headers: without a matched API or with cookie checks off, the parsed
		// cookies become the validated COOKIE value as they are.
		if(httpAPIOptional.isPresent() && agentProxy.isCookieValidationEnabled())
		{
			HttpRequestCookieValidator requestCookieValidator=new HttpRequestCookieValidator(agentProxy,inputAPIDefinition,httpAPIOptional.get());
			requestCookieValidator.validate();
		}
		else
		{
			inputAPIDefinition.setValidatedComponentValue(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.COOKIE,inputAPIDefinition.getParsedCookies());
		}

		// Query parameters are validated whenever an API matched, with no agent-level switch.
		if(httpAPIOptional.isPresent())
		{
			HttpRequestQueryParamValidator requestParamValidator=new HttpRequestQueryParamValidator(agentProxy,inputAPIDefinition,httpAPIOptional.get(),inputAPIDefinition.getParsedQueryParameterMap());
			requestParamValidator.validate();
		}
		else
		{
			inputAPIDefinition.setValidatedComponentValue(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.QUERY_PARAM,inputAPIDefinition.getParsedQueryParameterMap());
		}

		RequestBodyValidation requestBodyValidation=null;

		// requestBodyValidation stays null unless this branch is taken. If validateBodyLast is
		// true, parsing and validating the body wait until after the authorization and cache
		// checks.
		if(httpAPIOptional.isPresent() && agentProxy.isBodyValidationEnabled())
		{
			// The custom validator is handed to RequestBodyValidation, so BODY_PARAM and FILE
			// custom checks are not run from this method in this branch.
			requestBodyValidation=new RequestBodyValidation(agentProxy,httpAPIOptional.get(),customProtectionValidator,inputAPIDefinition,httpAPIAccessTracker);

			if(!requestBodyValidation.validateBodyLast())
			{
				requestBodyValidation.parse();
				requestBodyValidation.validate();
			}
		}
		else
		{
			// Without body validation the parsed body parameters are stored unchecked, and only
			// the ingress custom checks are applied to body parameters and files.
			inputAPIDefinition.setValidatedComponentValue(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.BODY_PARAM,inputAPIDefinition.getParsedBodyParameterMap());
			validateCustomProtection(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.BODY_PARAM);
			validateCustomProtection(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.FILE);
		}

		AuthenticationRule authenticationRule=(AuthenticationRule)httpAPIOptional.map(WAFAppAPI::getAuthenticationRule).orElse(null);

		// A ParseException and a ValidationException are each rewrapped under their own code. A
		// non-match also yields AUTHENTICATION_FAILED, but with no cause attached.
		if(authenticationRule!=null && authenticationRule.isEnabled())
		{
			ValidationResult result;

			try{
				AuthenticationValidator authenticationValidator=new AuthenticationValidator(authenticationRule,inputAPIDefinition);
				authenticationValidator.validate();
				result=authenticationValidator.getResult();
			}
			catch(ParseException e)
			{
				LOGGER.log(Level.SEVERE,"Http Request parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}",new Object[] {uri,method,remoteIP});
				throw new APIParseException(ParseErrorCode.REQUEST_PARSING_FAILED,e);
			}
			catch(ValidationException e)
			{
				LOGGER.log(Level.SEVERE,"Authentication. Http API : {0}, Method : {1}, Remote IP : {2}",new Object[] {uri,method,remoteIP});
				throw new APIValidationException(APIValidationErrorCode.AUTHENTICATION_FAILED,e);
			}

			if(!result.isMatched())
			{
				LOGGER.log(Level.SEVERE,"Authentication Failed. Http API : {0}, Method : {1}, Remote IP : {2}",new Object[] {uri,method,remoteIP});
				throw new APIValidationException(APIValidationErrorCode.AUTHENTICATION_FAILED);
			}

			// The user-level protection runs only after authentication has matched.
			UserProtectionValidator userProtection=new UserProtectionValidator(agentProxy,inputAPIDefinition);
			userProtection.checkProtection();
		}

		CSRFProtectionRule csrfRule=(CSRFProtectionRule)httpAPIOptional.map(WAFAppHttpAPI::getCSRFfProtectionRule).orElse(null);

		// An enabled CSRF rule must pass. Without one, a non-write web API instead gets its CSRF
		// cookie validated and set, and a write API gets neither.
		if(csrfRule!=null && csrfRule.isEnabled())
		{
			CSRFProtectionValidator csrfProtection=new CSRFProtectionValidator(csrfRule,inputAPIDefinition);

			if(!csrfProtection.checkProtection())
			{
				LOGGER.log(Level.SEVERE,"CSRF Protection Check Failed. Http API : {0}, Method : {1}, Remote IP : {2}, Client ID Name: {3}, Verification ID Name: {4}",
							new Object[]{inputAPIDefinition.getPath(),inputAPIDefinition.getMethod(),inputAPIDefinition.getRemoteAddr(),agentProxy.getClientIdName(),csrfRule.getVerificationIDName()});
				throw new APIValidationException(APIValidationErrorCode.CSRF_PROTECTION_VALIDATION_FAILED);
			}
		}
		else if(!inputAPIDefinition.isWriteAPI() && inputAPIDefinition.isWebHttpAPI())
		{
			CSRFTokenUtil.validateAndSetCSRFCookie(agentProxy.getClientIdName(),inputAPIDefinition);
		}

		FramingProtectionRule framingProtectionRule=(FramingProtectionRule)httpAPIOptional.map(WAFAppHttpAPI::getFramingProtectionRule).orElse(null);

		if(framingProtectionRule!=null && framingProtectionRule.isEnabled())
		{
			FramingProtectionValidator protection=new FramingProtectionValidator(framingProtectionRule,inputAPIDefinition);
			protection.checkProtection();
		}

		CORSAPIProtectionRule corsRule=(CORSAPIProtectionRule)httpAPIOptional.map(WAFAppHttpAPI::getCORSProtectionRule).orElse(null);
		if(corsRule!=null && corsRule.isEnabled())
		{
			CORSAPIProtectionValidator protection=new CORSAPIProtectionValidator(corsRule,inputAPIDefinition);
			protection.checkProtection();
			// The CORS validator may already have committed the response. Writing more headers
			// after that would have no effect, so validation stops and the remaining steps are
			// skipped.
			if(inputAPIDefinition.getResponse().isCommitted())
			{
				return;
			}
		}

		// Each configured secure header is set on the response, replacing any earlier header of
		// the same name.
		Map<String, String> safeHeaders=(Map<String,String>)httpAPIOptional.map(WAFAppHttpAPI::getSecureResponseHeaders).orElse(null);

		if(safeHeaders != null)
		{
			for(Map.Entry<String,String> header : safeHeaders.entrySet())
			{
				inputAPIDefinition.getResponse().setHeader(header.getKey(), header.getValue());
			}
		}

		AuthorizationRule authorizationRule=(AuthorizationRule)httpAPIOptional.map(WAFAppAPI::getAuthorizationRule).orElse(null);

		// There is no isEnabled check for authorization. A non-null rule can only come from a
		// matched API, so the get() on the Optional below cannot fail.
		if(authorizationRule!=null)
		{
			ValidationResult result;

			try{
				AuthorizationValidator authorizationValidator=new AuthorizationValidator(authorizationRule,inputAPIDefinition,httpAPIOptional.get());
				authorizationValidator.validate();
				result=authorizationValidator.getResult();
			} 
			catch(ParseException e)
			{
				LOGGER.log(Level.SEVERE,"Http Request parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}",new Object[] {uri,method,remoteIP});
				throw new APIParseException(ParseErrorCode.REQUEST_PARSING_FAILED,e);
			}
			catch(ValidationException e)
			{
				LOGGER.log(Level.SEVERE,"Authorization Failed. Http API : {0}, Method : {1}, Remote IP : {2}",new Object[] {uri,method,remoteIP});
				throw new APIValidationException(APIValidationErrorCode.AUTHORIZATION_FAILED,e);
			}

			// As with authentication, a non-match raises AUTHORIZATION_FAILED with no cause.
			if(!result.isMatched())
			{
				LOGGER.log(Level.SEVERE,"Authorization Failed. Http API : {0}, Method : {1}, Remote IP : {2}",new Object[] {uri,method,remoteIP});
				throw new APIValidationException(APIValidationErrorCode.AUTHORIZATION_FAILED);
			}
		}

		HttpCacheProtectionRule httpCacheControlRule=(HttpCacheProtectionRule)httpAPIOptional.map(WAFAppHttpAPI::getHttpCacheProtectionRule).orElse(null);

		if(httpCacheControlRule!=null && httpCacheControlRule.isEnabled())
		{
			HttpCacheProtectionValidator httpCacheControlValidator=new HttpCacheProtectionValidator(httpCacheControlRule,inputAPIDefinition);
			httpCacheControlValidator.checkProtection();
		}

		// Runs the deferred body step chosen earlier. requestBodyValidation is non-null only when
		// an API matched and body validation was enabled at the first body step.
		if(agentProxy.isBodyValidationEnabled() && requestBodyValidation!=null && requestBodyValidation.validateBodyLast())
		{
			requestBodyValidation.parse();
			requestBodyValidation.validate();
		}

		CaptchaProtectionRule captchaProtectionRule=(CaptchaProtectionRule)httpAPIOptional.map(WAFAppHttpAPI::getCaptchaProtectionRule).orElse(null);

		// Any captcha rule on the API is checked, with no isEnabled check. Passing marks the
		// request as HIP-verified for later code.
		if(captchaProtectionRule!=null)
		{
			CaptchaProtectionValidator captchaProtectionValidator=new CaptchaProtectionValidator(captchaProtectionRule,inputAPIDefinition);

			if(!captchaProtectionValidator.checkProtection())
			{
				LOGGER.log(Level.SEVERE,"CAPTCHA Protection Check Failed. Http API : {0}, Method : {1}, Remote IP : {2}, Provider Name: {3}",
										new Object[]{inputAPIDefinition.getPath(),inputAPIDefinition.getMethod(),inputAPIDefinition.getRemoteAddr(),captchaProtectionRule.getCaptchaProviderName()});
				throw new APIValidationException(APIValidationErrorCode.CAPTCHA_PROTECTION_VALIDATION_FAILED);
			}

			inputAPIDefinition.setHIPVerified(true);
		}
	}

	/**
	 * Only policies of type REMOTE_IP registered for this API id are checked, and disabled or
	 * expired ones are skipped. A null list means no policies. Failure is signalled by the thrown
	 * exception, so the first failing policy stops the loop.
	 */
	private void validateAPIPolicy(long apiID) throws ProtectionPolicyException
	{
		List<WAFProtectionPolicy> apiProtectionPolicies=agentProxy.getWAFApp().getAPIProtectionPolicy(WAFProtectionPolicy.PROTECTION_POLICY_TYPE.REMOTE_IP,apiID);

		if(apiProtectionPolicies!=null)
		{
			for(WAFProtectionPolicy protectionPolicy:apiProtectionPolicies)
			{
				if(protectionPolicy.isEnabled() && !protectionPolicy.isExpired())
				{
					WAFProtectionPolicyValidator validator=WAFProtectionPolicyValidator.getInstance(agentProxy,protectionPolicy,this.httpAPIAccessTracker,this.inputAPIDefinition);
					validator.validate();
				}
			}
		}
	}

	/**
	 * Monitoring happens only when the agent has it switched on and the rule is absent or not set
	 * to block malicious IPs. A flagged IP is recorded as a suspected event and the request
	 * carries on.
	 */
	private void monitorMaliciousRemoteIP(RemoteIPProtectionRule remoteIpProtectionRule, String remoteIP)
	{
		if((remoteIpProtectionRule==null || !remoteIpProtectionRule.isBlockMalicious()) && agentProxy.isMonitorMaliciousRemoteIPEnable())
		{
			IP ip=new IP(remoteIP,agentProxy);

			if(ip.isMalicious())
			{
				AppAPIAccessEvent apiAccessEvent=new AppAPIAccessEvent(MALICIOUS_IP_ACCESS,inputAPIDefinition);
				WAFAPITransaction.getInstance().trackSuspectedEvent(apiAccessEvent);
			}
		}
	}

	/**
	 * Outcomes: with both API security and discovery off, no lookup happens and the result is
	 * empty. With security on, no match and discovery off, API_NOT_FOUND is thrown. With discovery
	 * on and no match, the request is handed to learnAPI and an empty result lets it continue
	 * without API rules. A match is returned whichever flag is on.
	 */
	private Optional<WAFAppHttpAPI> lookupAPI(HttpAPIDefinition inputAPIDefinition) throws APIValidationException, APIException
	{
		if(!agentProxy.isEnabledAPISecurity() && !agentProxy.isApiDiscoveryEnabled())
		{
			// Equivalent to Optional.empty().
			return Optional.ofNullable(null);
		}

		WAFAppHttpAPI appHttpAPI=lookupConfiguredAPI(inputAPIDefinition);

		if(agentProxy.isEnabledAPISecurity() && appHttpAPI==null && !agentProxy.isApiDiscoveryEnabled())
		{
			LOGGER.log(Level.SEVERE,"API rule not found for the request uri : {0} & method : {1}",new Object[] {inputAPIDefinition.getPath(),inputAPIDefinition.getMethod()});
			throw new APIValidationException(APIValidationErrorCode.API_NOT_FOUND);
		}

		if(agentProxy.isApiDiscoveryEnabled() && appHttpAPI==null)
		{
			learnAPI(inputAPIDefinition);
		}

		return Optional.ofNullable(appHttpAPI);
	}

	/**
	 * A missing configuration for the request's protocol is logged and returns null, which
	 * lookupAPI then treats as no match.
	 */
	private WAFAppHttpAPI lookupConfiguredAPI(HttpAPIDefinition inputAPIDefinition) throws APIException, APIValidationException
	{
		WAFAppAPIConfiguration httpAPIConfiguration=agentProxy.getWAFApp().getAppAPIConfiguration().getProtocolConfiguration(inputAPIDefinition.getAPIProtocol());

		if(httpAPIConfiguration!=null)
		{
			return (WAFAppHttpAPI)httpAPIConfiguration.getAPI(inputAPIDefinition);
		}
		else
		{
			LOGGER.log(Level.SEVERE,"API rule not found for the protocol : {0}",inputAPIDefinition.getAPIProtocol());
			return null;
		}
	}

	/**
	 * The protocol configuration is looked up again here. Without one the request is only logged
	 * and nothing is learned.
	 */
	private void learnAPI(HttpAPIDefinition inputAPIDefinition) throws APIException, APIValidationException
	{
		WAFAppAPIConfiguration httpAPIConfiguration=agentProxy.getWAFApp().getAppAPIConfiguration().getProtocolConfiguration(inputAPIDefinition.getAPIProtocol());

		if(httpAPIConfiguration!=null)
		{
			httpAPIConfiguration.handleAPINotFound(inputAPIDefinition);
		}
		else
		{
			LOGGER.log(Level.SEVERE,"API rule not found for the protocol : {0}",inputAPIDefinition.getAPIProtocol());
		}
	}

	/**
	 * Silently skips every component when the app has no ingress policies.
	 */
	private void validateCustomProtection(HttpRequestDefinition.HTTP_REQUEST_COMPONENT httpRequestComponent) throws ParseException, APIValidationException, RuleException
	{
		if(customProtectionValidator!=null)
		{
			customProtectionValidator.validateComponent(httpRequestComponent);
		}
	}
}
