/*
 * Holds the per-request WAF state for one API call: the request definition, validators, rate-limit
 * windows, and the attacks and events found while the request is checked. getInstance keeps one
 * instance in the context from WAFContextManager, so code that handles the same request reaches
 * the same object. Callers fill it through setters while the request is processed, and
 * setAgentProxy must come before setCurrentRequest. completed() then hands everything on: the
 * agent windows get the credit score, the request is cleaned, and access stats, sample records and
 * queued events go to the proxy before the server live window is exited.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.http.HttpAPIAccessTracker;
import com.zoho.waf.agent.http.api.record.APIAccessRecord;
import com.zoho.waf.agent.http.api.record.SampleHttpAPIRequest;
import com.zoho.waf.agent.ratelimiter.Window;
import com.zoho.waf.agent.ratelimiter.server.ServerLiveWindow;
import com.zoho.waf.agent.stats.WAFAgentStats;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.http.AppProtectionValidator;
import com.zoho.waf.api.http.HttpAPIAccess;
import com.zoho.waf.api.http.HttpAPIValidator;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.core.type.def.HttpRequestDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

public class WAFAPITransaction implements Transaction {

	private static final Logger LOGGER = Logger.getLogger(WAFAPITransaction.class.getName());
	private WAFAgentProxy agentProxy;
	private WAFAppAPI currentAppAPI = null;
	private HttpAPIDefinition currentRequest = null; 
	private List<Window> rateLimitAgentLiveWindowList = null;
	private ServerLiveWindow rateLimitserverLiveWindow = null;
	private int rateLimitCreditScore;
	private DocumentBuilder documentBuilder=null;
	private HttpAPIAccessTracker httpAPIAccessTracker;
	private Collection<WAFOrgEvent> events;
	private Map<AttackMeta, Collection<Attack>> attacks;
	private AppProtectionValidator appProtectionValidator;
	private HttpAPIValidator httpAPIValidator;
	private String traceId;
	
	public void setAgentProxy(WAFAgentProxy agentProxy) {
		this.agentProxy = agentProxy;
	}
	
	public void setCurrentAppAPI(WAFAppAPI currentAppAPI) {
		this.currentAppAPI = currentAppAPI;
	}

	public WAFAppAPI getCurrentAppAPI(){
		return currentAppAPI;
	}
	
	public void setCurrentRequest(HttpAPIDefinition currentRequest) {
		this.currentRequest =  currentRequest;
		// The trace_id header wins. Only when it is absent does the proxy generate an id, so
		// agentProxy must already be set here or this throws NullPointerException.
		traceId = currentRequest.getHeader("trace_id");
		if(traceId == null) {
			traceId = agentProxy.getTraceIdGenerator().generateTraceId();
		}
		currentRequest.setTraceId(traceId);
		// The client id is copied from the _zwaf_client_id cookie only when that cookie is
		// present; otherwise the request's client id is left untouched.
		String clientId=currentRequest.getCookie("_zwaf_client_id");
		if(clientId!=null)
		{
			currentRequest.setClientId(clientId);
		}
	 }
	
	public HttpAPIDefinition getCurrentRequest() {
			return currentRequest;
	}
	
	public void setDocumentBuilder( DocumentBuilder documentBuilder){
		this.documentBuilder=documentBuilder;
	}
	
	public DocumentBuilder getDocumentBuilder(){
		return this.documentBuilder;
	}
	
	public void setHttpAPIAccessTracker(HttpAPIAccessTracker httpAPIFirewallTracker) {
		this.httpAPIAccessTracker = httpAPIFirewallTracker;
	}
	
	public HttpAPIAccessTracker getHttpAPIAccessTracker() {
		return httpAPIAccessTracker;
	}
	
	public void setHttpAPIValidator(HttpAPIValidator httpAPIValidator) {
		this.httpAPIValidator = httpAPIValidator;
	}
	
	public void setAppProtectionValidator(AppProtectionValidator appProtectionValidator) {
		this.appProtectionValidator = appProtectionValidator;
	}
	
	public AppProtectionValidator getCurrentAppProtectionValidator() {
		return appProtectionValidator;
	}
	
	public HttpAPIValidator getCurrentAPIValidator() {
		return httpAPIValidator;
	}
	

	public void setRateLimitAgentLiveWindowList(List<Window> windowList) {
		this.rateLimitAgentLiveWindowList = windowList;
	}
	
	public void setRateLimitServerLiveWindow(ServerLiveWindow serverLiveWindow) {
		this.rateLimitserverLiveWindow = serverLiveWindow;
	}

	public void setRateLimitCreditScore(int rateLimitCreditScore) {
		this.rateLimitCreditScore = rateLimitCreditScore;
	}
	
	/**
	 * Both this and trackBlockedEvent delegate to trackEvent, so the stored list does not keep
	 * whether an event was suspected or blocked.
	 */
	public void trackSuspectedEvent(WAFOrgEvent event) {
		trackEvent(event);
	}
	
	public void trackBlockedEvent(WAFOrgEvent event) {
		trackEvent(event);
	}
	
	public String getTraceId() {
		return traceId;
	}
	
	/**
	 * The list is created on the first event, so it stays null for requests with no events;
	 * completed() checks for that null.
	 */
	public void trackEvent(WAFOrgEvent event) {
		if(events == null) {
			events = new ArrayList<>();
		}
		events.add(event);
	}
		
	/**
	 * The attack is grouped by its meta and, when a tracker is set, also counted as suspected on
	 * the API access tracker.
	 */
	public void trackSuspectedAttack(Attack attack) {
		trackAttack(attack);
		if(httpAPIAccessTracker != null) {
			httpAPIAccessTracker.suspected(attack.getAttackMeta());
		}
	}
	
	public void trackBlockedAttack(Attack attack) {
		trackAttack(attack);
		if(httpAPIAccessTracker != null) {
			httpAPIAccessTracker.blocked(attack.getAttackMeta());
		}
	}

	/**
	 * Attacks are grouped by AttackMeta in a HashMap created on first use. Two attacks with equal
	 * meta land in one list of size two, and the same attack added twice appears twice.
	 */
	private void trackAttack(Attack attack) {
		Collection<Attack> attackList  = null;
		if(attacks == null) {
			attacks = new HashMap<>();
			attackList = new ArrayList<>();
			attacks.put(attack.getAttackMeta(), attackList);
		} else {
			attackList = attacks.get(attack.getAttackMeta());
			if(attackList == null) {
				attackList = new ArrayList<>();
				attacks.put(attack.getAttackMeta(), attackList);
			}
		}
		attackList.add(attack);
	}
	
	/**
	 * Returns null both when no attack was tracked at all and when none was tracked for this meta,
	 * never an empty collection.
	 */
	public Collection<Attack> getTrackedAttacks(AttackMeta attackMeta){
		if(attacks == null) {
			return null;
		}
		return attacks.get(attackMeta);
	}
	
	@Override
	public void completed() {
		// Each agent-side window is told the request finished, with the credit score set earlier;
		// if it was never set, the int default 0 is passed.
		if(rateLimitAgentLiveWindowList != null) {
			for(Window liveWindow : rateLimitAgentLiveWindowList) {
				liveWindow.postRequest(rateLimitCreditScore);
			}
		}
		if(currentRequest!=null){
			currentRequest.clean();
		}
		
		if(httpAPIAccessTracker != null) {
			httpAPIAccessTracker.apiTransactionCompleted();
			HttpAPIAccess httpAPIAccess = httpAPIAccessTracker.getTrackedHttpAPIAccess();
			
			// A sample is recorded only when recording is enabled on the proxy and the tracked
			// access matched an API rule; getAPIRequest relies on that rule being non-null.
			if(agentProxy.isAPIAccessRecordEnable() && httpAPIAccess.getHttpAPIRule() != null) {	
				recordSampleRequest();
			}
			
			WAFAgentStats agentStats = agentProxy.getAgentStats();
			if(agentStats != null) {
				agentStats.addAPIAccess(httpAPIAccess);
			}
			
		}
		if(events != null) {
			for(WAFOrgEvent event : events) {
				// The queue is checked per event; when the proxy has no queue, the events are not
				// delivered anywhere.
				if(agentProxy.getEventQueue() != null) {
					agentProxy.getEventQueue().addEventToQueue(event);
				}
			}
		}
		
		if(rateLimitserverLiveWindow != null){
			// Any exception from leaving the server window is logged at INFO and swallowed, so it
			// does not stop completion.
			try {
				rateLimitserverLiveWindow.accessExit();
			}catch(Exception e) {
				LOGGER.log(Level.INFO, "Jedis Exception occured while clearing live window. Ratelimit check has been skipped. RateLimitProtectionRule: {0}", rateLimitserverLiveWindow.getRateLimitProtectionRule());
			}
		}
	}

	/**
	 * The sample is built from the matched rule's name and the request path, method and content
	 * type. Body, query and header maps are added only when non-null and non-empty, while path
	 * parameters are added whenever the rule is a path pattern, without that check.
	 */
	private SampleHttpAPIRequest getAPIRequest() {
		WAFAppHttpAPI httpAPI = httpAPIAccessTracker.getTrackedHttpAPIAccess().getHttpAPIRule();
		String name = httpAPI.getName();
		String url = currentRequest.getPath();
		String method = currentRequest.getMethod();
		String contentType = currentRequest.getContentType();
		SampleHttpAPIRequest apiRequest = new SampleHttpAPIRequest(name, url, method, contentType);
		
		if(currentRequest.getBodyParameterMap()!=null && !currentRequest.getBodyParameterMap().isEmpty()) {
			apiRequest.initRequestComponetData(currentRequest.getBodyParameterMap(), HttpRequestDefinition.HTTP_REQUEST_COMPONENT.BODY_PARAM.name());
		}
		
		if(currentRequest.getQueryParameterMap()!=null && !currentRequest.getQueryParameterMap().isEmpty()) {
			apiRequest.initRequestComponetData(currentRequest.getQueryParameterMap(), HttpRequestDefinition.HTTP_REQUEST_COMPONENT.QUERY_PARAM.name());
		}
		
		if(currentRequest.getHeaderMap()!=null && !currentRequest.getHeaderMap().isEmpty()) {
			apiRequest.initRequestComponetData(currentRequest.getHeaderMap(), HttpRequestDefinition.HTTP_REQUEST_COMPONENT.HEADER.name());
		}
		
		if(httpAPI.isPathPattern()) {
			apiRequest.initRequestComponetData(currentRequest.getPathParameterMap(), HttpRequestDefinition.HTTP_REQUEST_COMPONENT.PATH_PARAM.name());
		}
		return apiRequest;	
	}

	private void recordSampleRequest() {
		APIAccessRecord apiRecord = agentProxy.getAPIRecord();
		apiRecord.addSampleRequest(getAPIRequest());
	}

	
	/**
	 * Returns the transaction already stored in the current context, or creates one and stores it.
	 * Anything else stored in the context would fail the cast with ClassCastException.
	 */
	public static WAFAPITransaction getInstance() {
		WAFContext context = WAFContextManager.getInstance();
		WAFAPITransaction object = (WAFAPITransaction) context.get();
		if(object == null) {
			object = new WAFAPITransaction();
			context.set(object);
		}
		return object;
	}
}
