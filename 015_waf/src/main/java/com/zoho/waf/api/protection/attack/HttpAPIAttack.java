/*
 * Records one detected attack on an HTTP API request. It keeps the request's protocol, URI, path,
 * method and remote address, the first Referer and User-Agent values, and which request component
 * carried the payload. HttpAPIAttackDetector builds instances from a live HttpAPIDefinition. The
 * DataFormat constructor rebuilds one from the keys getData writes, so those two must stay in
 * step. getPayloadCarrier and toString give readable forms of the carrier and the request.
 */
package com.zoho.waf.api.protection.attack;

import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Map;

public class HttpAPIAttack extends Attack
{
    private static final String API_PROTOCOL = "PROTOCOL";
    private static final String URI = "URI";
    private static final String PATH = "PATH";
    private static final String METHOD = "METHOD";
    private static final String REMOTE_IP = "REMOTE_IP";
    private static final String REFERRER = "REFERRER";
    private static final String USER_AGENT = "USER_AGENT";
    private static final String COMPONENT_TYPE = "COMPONENT_TYPE";
    private static final String COMPONENT_NAME = "COMPONENT_NAME";
    
    private final APIDefinition.PROTOCOL protocol;
    private final String uri;
    private final String path;
    private final String method;
    private final String remoteIP;
    private final String referrer;
    private final String userAgent;
    
    /**
     * Which part of the request held the payload and, for key-value parts, the key it sat under;
     * componentName is null when no key applies.
     */
    private final HttpRequestDefinition.HTTP_REQUEST_COMPONENT componentType;
    private final String componentName;
    
    /**
     * Used by the detector for components that are not key-value parts, so the component name
     * stays null.
     */
    public HttpAPIAttack(AttackMeta attackMeta, String payload, HttpAPIDefinition inputHttpAPI, HttpRequestDefinition.HTTP_REQUEST_COMPONENT componentType)
    {
        this(attackMeta, payload, inputHttpAPI, componentType, null);
    }
    
    public HttpAPIAttack(AttackMeta attackMeta, String payload, HttpAPIDefinition inputHttpAPI, HttpRequestDefinition.HTTP_REQUEST_COMPONENT componentType, String componentName)
    {
        super(attackMeta, payload);
        this.protocol = inputHttpAPI.getAPIProtocol();
        this.uri = inputHttpAPI.getURI();
        this.path = inputHttpAPI.getPath();
        this.method = inputHttpAPI.getMethod();
        this.remoteIP = inputHttpAPI.getRemoteAddr();
        
        String referrer = null;
        String userAgent = null;
        // Headers are looked up by exact lower-case names, and only the first value of each is
        // kept. A missing map, a missing header or an empty value array leaves the field null.
        Map<String, String[]> headerMap = inputHttpAPI.getHeaderMap();
        if(headerMap != null) {
            String[] refererHeaderValues = headerMap.get("referer");
            if(refererHeaderValues != null && refererHeaderValues.length > 0) {
                referrer = refererHeaderValues[0];
            }
            String[] userAgentHeaderValues = headerMap.get("user-agent");
            if(userAgentHeaderValues != null && userAgentHeaderValues.length > 0) {
                userAgent = userAgentHeaderValues[0];
            }
        }
        this.referrer = referrer;
        this.userAgent = userAgent;
        this.componentType = componentType;
        this.componentName = componentName;
    }
    
    /**
     * Rebuilds an attack from stored data; any missing string key leaves its field null.
     */
    public HttpAPIAttack(DataFormat data) {
        super(data);
        String protocolAsString = data.getString(API_PROTOCOL);
        APIDefinition.PROTOCOL protocol = null;
        // The protocol is optional and is restored by enum name, so a stored name must match a
        // PROTOCOL constant or valueOf throws IllegalArgumentException.
        if(protocolAsString != null) {
            protocol = APIDefinition.PROTOCOL.valueOf(protocolAsString);
        }
        this.protocol = protocol;
        this.uri = data.getString(URI);
        this.path = data.getString(PATH);
        this.method = data.getString(METHOD);
        this.remoteIP = data.getString(REMOTE_IP);
        this.referrer = data.getString(REFERRER);
        this.userAgent = data.getString(USER_AGENT);
        
        // The component type has no null guard: Enum.valueOf throws NullPointerException when
        // COMPONENT_TYPE is absent, so stored data must carry it.
        this.componentType = HttpRequestDefinition.HTTP_REQUEST_COMPONENT.valueOf(data.getString(COMPONENT_TYPE));
        this.componentName = data.getString(COMPONENT_NAME);
    }

    public APIDefinition.PROTOCOL getAPIProtocol(){
        return protocol;
    }
    public String getURI(){
        return uri;
    }
    public String getPath(){
        return path;
    }
    public String getMethod(){
        return method;
    }
    public String getRemoteIP(){
        return remoteIP;
    }
    public String getReferrer(){
        return referrer;
    }
    public String getUserAgent(){
        return userAgent;
    }
    
    public Component getComponentType(){
        return componentType;
    }

    public String getComponentName(){
        return componentName;
    }

    /**
     * Joins the component's display name with its key when there is one. For example, a component
     * whose getName() returns Header, with key user-agent, yields Header:user-agent, while a
     * keyless component yields just its name.
     */
    @Override
    public String getPayloadCarrier(){
        String payloadCarrier = getComponentType().getName();
        if(getComponentName() != null) {
            payloadCarrier = payloadCarrier +":"+ getComponentName();
        }
        return payloadCarrier;
    }

    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = super.getData(formatter);
        if(getAPIProtocol()!=null) {
            data.put(API_PROTOCOL, getAPIProtocol().name());
        }
        if(getURI()!=null) {
            data.put(URI, getURI());
        }
        if(getPath()!=null) {
            data.put(PATH, getPath());
        }
        if(getMethod()!=null) {
            data.put(METHOD, getMethod());
        }
        if(getRemoteIP()!=null) {
            data.put(REMOTE_IP, getRemoteIP());
        }
        if(getReferrer()!=null) {
            data.put(REFERRER, getReferrer());
        }
        if(getUserAgent()!=null) {
            data.put(USER_AGENT, getUserAgent());
        }
        if(getComponentType() != null) {
            data.put(COMPONENT_TYPE, componentType.name());
        }
        if(getComponentName() != null) {
            data.put(COMPONENT_NAME, getComponentName());
        }
        return data;
    }
    
    @Override
    public String toString() {
        // String concatenation prints any null field as the text null.
        return "Http API : " + getPath()+", Method : "+getMethod()+", Remote IP : "+getRemoteIP()+", Payload Carrier Component Type: "+getComponentType()+" and Name: "+getComponentName();
    }
}
