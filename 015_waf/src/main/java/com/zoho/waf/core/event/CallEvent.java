/*
 * Base for WAF events that record the outcome of a call made while handling a request. It carries
 * the call's status and error text alongside request details such as protocol, path, method, URI,
 * client address, referer and user agent. Those details are copied from the attack when it is an
 * HttpAPIAttack, or read back from stored DataFormat data. setHttpAPI and setHttpResponse add the
 * matched API and the response status afterwards. getData writes every set field under the same
 * EventConstant names the DataFormat constructor reads, so an event survives a round trip.
 */
package com.zoho.waf.core.event;

import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.protection.attack.HttpAPIAttack;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public abstract class CallEvent extends WAFOrgEvent {

	/**
	 * Outcome recorded for the call. SUCCESS is never set by the error-message constructor.
	 */
	public enum CALL_STATUS {
		SUCCESS,
		ERROR;
	}

	private CALL_STATUS callStatus;
	private String callError;

	private APIDefinition.PROTOCOL protocol;
	/**
	 * -1 marks that no matched API has been set. getData omits it.
	 */
	private long appApiId = -1L;
	private String path;
	private String actionParamName;
	private String actionParamValue;
	private String uri;
	private String method;
	private String remoteIP;
	/**
	 * -1 marks that no response status is known. getData omits it.
	 */
	private int status = -1;
	private String referrer;
	private String userAgent;

	/**
	 * Any event built with an error message is recorded as ERROR. The message is assigned after
	 * delegation because the other constructor does not take it.
	 */
	public CallEvent(WAFOrgEvent.EVENT_TYPE eventType, String name, Attack attack,String callError) {
		this(eventType, name, attack, CALL_STATUS.ERROR);
		this.callError=callError;
	}

	public CallEvent(WAFOrgEvent.EVENT_TYPE eventType, String name, Attack attack,CALL_STATUS commandExecutionStatus) {
		super(eventType, name);
		// Only an HttpAPIAttack supplies request details. For any other attack, or a null one,
		// those fields stay null and the numeric markers stay -1.
		if(attack instanceof HttpAPIAttack) {
			HttpAPIAttack httpAPIAttack = (HttpAPIAttack) attack;
			this.protocol = httpAPIAttack.getAPIProtocol();
			this.path = httpAPIAttack.getPath();
			this.method = httpAPIAttack.getMethod();
			this.uri = httpAPIAttack.getURI();
			this.remoteIP = httpAPIAttack.getRemoteIP();
			this.referrer=httpAPIAttack.getReferrer();
			this.userAgent=httpAPIAttack.getUserAgent();
		}
		this.callStatus=commandExecutionStatus;
	}

	public CallEvent(DataFormat data)  {
		super(data);
		String protocolAsString=data.getString(EventConstant.EventField.PROTOCOL.getName());
		// Protocol is optional here and may stay null, which is why getData checks it before
		// writing.
		this.protocol=protocolAsString!=null?APIDefinition.PROTOCOL.valueOf(protocolAsString):null;
		// appApiId is taken from whatever WAFCommonUtil.toLong returns for the stored APP_API_ID
		// value.
		this.appApiId=WAFCommonUtil.toLong(data.get(EventConstant.EventField.APP_API_ID.getName()));
		this.path=data.getString(EventConstant.EventField.PATH.getName());
		this.uri=data.getString(EventConstant.EventField.REQUEST_URI.getName());
		this.method=data.getString(EventConstant.EventField.METHOD.getName());
		this.remoteIP=data.getString(EventConstant.EventField.REMOTE_IP.getName());
		this.actionParamName=data.getString(EventConstant.EventField.ACTION_PARAM_NAME.getName());
		this.actionParamValue=data.getString(EventConstant.EventField.ACTION_PARAM_VALUE.getName());
		Object statusValue=data.get(EventConstant.EventField.STATUS.getName());
		// A stored status must be an Integer, or the cast throws ClassCastException. An absent
		// status keeps -1.
		if(statusValue!=null) this.status=(Integer) statusValue;
		this.referrer=data.getString(EventConstant.EventField.REFERER.getName());
		this.userAgent=data.getString(EventConstant.EventField.USER_AGENT.getName());
		String commandExecutionStatusAsString=data.getString(EventConstant.EventField.CALL_STATUS.getName());
		// An absent call status leaves it null. A present one must match a CALL_STATUS name
		// exactly, or valueOf throws.
		if(commandExecutionStatusAsString!=null) {
			this.callStatus=CALL_STATUS.valueOf(commandExecutionStatusAsString);
		}
		this.callError=data.getString(EventConstant.EventField.CALL_ERROR.getName());
	}

	public CALL_STATUS getCallStatus() {
		return callStatus;
	}
	
	public String getCallError() {
		return callError;
	}

	public APIDefinition.PROTOCOL getProtocol() {
		return protocol;
	}

	public long getAppApiId() {
		return appApiId;
	}

	public String getPath() {
		return path;
	}

	public String getActionParamName() {
		return actionParamName;
	}

	public String getActionParamValue() {
		return actionParamValue;
	}

	public String getURI() {
		return uri;
	}

	public String getMethod() {
		return method;
	}

	public String getRemoteIP() {
		return remoteIP;
	}

	public String getReferrer() {
		return referrer;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * sets the WAF matched httpAPI
	 * 
	 * @param httpAPI the WAF matched httpAPI
	 */
	public void setHttpAPI(WAFAppHttpAPI httpAPI) {
		// A null API leaves the previously set API fields unchanged.
		if (httpAPI != null) {
			this.appApiId = httpAPI.getAPIId();
			this.actionParamName = httpAPI.getActionParamName();
			this.actionParamValue = httpAPI.getActionParamValue();
		}
	}

	/**
	 * set the response status of the input request
	 * 
	 * @param response the response object
	 */
	public void setHttpResponse(HttpResponseDefinition response) {
		// Expects a non-null response. Its status replaces the -1 marker so getData will include
		// it.
		this.status = response.getStatus();
	}

	/**
	 * Left empty, so this event resolves no attack type.
	 */
	@Override
	public void resolveAttackType() {
	}

	@Override
	public DataFormat getData(FormatFactory formatter){
		// Every field is written only when set, so a stored event holds just the values that were
		// actually known. This matches the null and -1 checks the DataFormat constructor makes
		// when reading them back.
		DataFormat data=super.getData(formatter);
		if(getProtocol()!=null)
			data.put(EventConstant.EventField.PROTOCOL.getName(), getProtocol().name());
		if(getAppApiId()!=-1L)
			data.put(EventConstant.EventField.APP_API_ID.getName(), getAppApiId());
		if(getPath()!=null)
			data.put(EventConstant.EventField.PATH.getName(), getPath());
		if(getActionParamName()!=null)
			data.put(EventConstant.EventField.ACTION_PARAM_NAME.getName(), getActionParamName());
		if(getActionParamValue()!=null)
			data.put(EventConstant.EventField.ACTION_PARAM_VALUE.getName(), getActionParamValue());
		if(getURI()!=null)
			data.put(EventConstant.EventField.REQUEST_URI.getName(), getURI());
		if(getMethod()!=null)
			data.put(EventConstant.EventField.METHOD.getName(), getMethod());
		if(getRemoteIP()!=null)
			data.put(EventConstant.EventField.REMOTE_IP.getName(), getRemoteIP());
		if(getReferrer()!=null)
			data.put(EventConstant.EventField.REFERER.getName(), getReferrer());
		if(getUserAgent()!=null)
			data.put(EventConstant.EventField.USER_AGENT.getName(), getUserAgent());
		if(getStatus()!=-1)
			data.put(EventConstant.EventField.STATUS.getName(), getStatus());
		// Call status is written by enum name, which the DataFormat constructor parses back with
		// valueOf.
		if(getCallStatus()!=null)
			data.put(EventConstant.EventField.CALL_STATUS.getName(), getCallStatus().name());
		if(getCallError()!=null)
			data.put(EventConstant.EventField.CALL_ERROR.getName(), getCallError());
		return data;
	}
}
