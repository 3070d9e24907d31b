/*
 * Wraps a servlet request so the filter layer can read the request as the client sent it, store
 * validated replacements for its parts, and have the standard servlet getters return the validated
 * values to the application. getParsedComponentValue computes each raw component on first use and
 * caches it. setValidatedComponentValue routes validator output into the uri, method, header,
 * parameter and body fields, and getURI, getMethod, getHeaderMap, getParameterMap and
 * getInputStream prefer those fields over the container's data. The raw body is copied once into a
 * DeferredFileOutputStream so it can be read more than once, multipart file parts are written to
 * temporary files, and clean() deletes these files after the request. The wrapper also carries the
 * caller's principal and token, the matched app API and the HIP-verified flag.
 */
package com.zoho.waf.plugin.servlet;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.auth.AuthenticateAPI;
import com.zoho.waf.api.auth.SessionToken;
import com.zoho.waf.api.auth.Token;
import com.zoho.waf.api.auth.UserPrincipal;
import com.zoho.waf.api.auth.WAFPrincipal;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.UploadedFileItem;
import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.util.CoreFileUtil;
import com.zoho.waf.core.util.StreamUtil;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.HttpMethod;
import com.zoho.waf.util.HttpRequestUtil;
import com.zoho.waf.util.MapUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.error.GeneralException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.output.DeferredFileOutputStream;

public class WAFRequestWrapper extends HttpServletRequestWrapper implements HttpAPIDefinition,AuthenticateAPI{

	private static final Logger LOGGER = Logger.getLogger(WAFRequestWrapper.class.getName());

	/**
	 * Cache of raw component values keyed by component, filled lazily by getParsedComponentValue
	 * and seeded with RESPONSE by the two-argument constructor.
	 */
	private Map<Component,ParsedObject> parsedComponents;
	/**
	 * Every value handed to setValidatedComponentValue, keyed by component, kept alongside the
	 * typed fields that the value also sets.
	 */
	private Map<Component,Object> validatedComponents;

	/**
	 * Validated URI and method overrides; while null, getURI and getMethod fall back to the
	 * container's values.
	 */
	private String uri;
	private String method;
	/**
	 * Either the validator's header map set through setValidatedHeaders, or a copy of the
	 * container headers that getHeaderMap builds once.
	 */
	private Map<String,String[]> headerMap;
	/**
	 * Holds either validated parameters or the cached raw parameters; the raw map is cached only
	 * for REQUEST dispatch.
	 */
	private Map<String,String[]> parameterMap = null;
	private Map<String, String[]> queryParameterMap = null;
	private Map<String,String[]> bodyParameterMap = null;
	/**
	 * Set only through setValidatedFileParts and returned unchanged by getBodyParts.
	 */
	private Map<String, java.util.List<FormDataDefinition>> partMap = null;
	/**
	 * Validated request body; when non-null, getInputStream serves it as a String-backed stream
	 * instead of the raw bytes.
	 */
	private Object body;
	private WAFResponseWrapper response;

	/**
	 * Sink holding the copy of the raw body, created on the first getOutputStream call.
	 */
	private transient DeferredFileOutputStream dfos;
	/**
	 * In-memory body bytes taken from dfos once, so every later stream reuses the same array.
	 */
	private byte[] cachedContent = null;
	private boolean tomcatParsing = false;
	/**
	 * Threshold in bytes (1048576 = 1024 × 1024): a body up to this size stays in memory, and a
	 * larger one is spilled to the temporary file.
	 */
	private int inMemoryThreshold = 1048576;
	private final String characterEncoding;
	/**
	 * Null when the request declares no encoding or an unsupported one, which makes
	 * getQueryParameterMap return an empty map.
	 */
	private final Charset charset;
	private Principal principal;
	private WAFAppHttpAPI associatedHttpAPI;
	private Token authenticatedToken;
	private Map<String,String> cookies = null;
	/**
	 * Boolean rather than boolean so that null can mean "not computed yet".
	 */
	private Boolean isMultipartRequest = null;
	private boolean isBodyParsed = false;
	private Map<String,List<UploadedFileItem>> uploadedFiles = null;
	private boolean isHIPVerified;
	/**
	 * Names recorded by addValidatedParam, addValidatedHeader and addValidatedCookie; only the
	 * names are kept, not the values.
	 */
	private Set<String> validatedparam;
	private Set<String> validatedHeader;
	private Set<String> validatedCookie;
    /**
     * Built one value at a time by addValidatedQueryParam and addValidatedBodyParam, separate from
     * queryParameterMap and bodyParameterMap.
     */
    private Map<String, String[]> validatedQueryParameterMap = null;
    protected Map<String, String[]> validatedBodyParameterMap = null;

	
	/**
	 * Reads the encoding once: with "UTF-8" charset becomes UTF-8, while a null or unknown name
	 * logs a warning and leaves charset null.
	 */
	public WAFRequestWrapper(HttpServletRequest request) {
		super(request);
		
		characterEncoding = request.getCharacterEncoding();
		if(characterEncoding != null && Charset.isSupported(characterEncoding)) {
			charset = Charset.forName(characterEncoding);
		}
		else {
			LOGGER.log(Level.WARNING, "Invalid request character encoding: {0}", characterEncoding);
			charset = null;
		}

	}
	
	/**
	 * Builds the response wrapper bound to this request and seeds the parsed RESPONSE component
	 * with the unwrapped response passed in, because the parameter shadows the field.
	 */
	public WAFRequestWrapper(HttpServletRequest request, HttpServletResponse response) {
		this(request);
		this.response = new WAFResponseWrapper(this, response);
		setParsedComponentValue(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.RESPONSE, new ParsedObject(response));
	}
	
	/**
	 * Stored as a request attribute so later filters and servlets can read it through
	 * getAttribute.
	 */
	public void setTraceId(String traceId) {
		super.setAttribute("trace_id", traceId);
    }
	
	public void setClientId(String clientId) {
		super.setAttribute("waf_client_id", clientId);
    }

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		if(parsedComponents == null) {
			parsedComponents = new HashMap<Component,ParsedObject>();
		}
		
		parsedComponents.put(component, componentValue); 
	}

	/**
	 * Only HTTP_REQUEST_COMPONENT values are resolved; any other component type yields null.
	 */
	public ParsedObject getParsedComponentValue(Component component) {

		if (component instanceof HttpRequestDefinition.HTTP_REQUEST_COMPONENT) {
			HttpRequestDefinition.HTTP_REQUEST_COMPONENT httpComponent = (HttpRequestDefinition.HTTP_REQUEST_COMPONENT) component;
			return getParsedComponentValue(httpComponent);
		}
		return null;
	}

	/**
	 * The first call for a component reads it and caches the result, and later calls return the
	 * same ParsedObject. URI and METHOD bypass the overrides, while the map components go through
	 * this class's getters, so they return validated maps if these were already set. Components
	 * without a case, such as BODY, are cached as a ParsedObject holding null. Any failure becomes
	 * a RuntimeException carrying the request-parsing message.
	 */
	protected ParsedObject getParsedComponentValue(HttpRequestDefinition.HTTP_REQUEST_COMPONENT httpComponent) {
		{
			if (parsedComponents == null) {
				parsedComponents = new HashMap<>();
			}

			ParsedObject parsedComponentValue = parsedComponents.get(httpComponent);
			if (parsedComponentValue == null) {
				Object value = null;
				try {
					switch (httpComponent) {
					case URI:
						value = super.getRequestURI();
						break;
					case REMOTE_IP:
						value = getRemoteAddr();
						break;
					case DOMAIN:
						value = getServerName();
						break;
					case PORT:
						value = getServerPort();
						break;
					case METHOD:
						value = super.getMethod();
						break;
					case HEADER:
						value = getParsedHeaders();
						break;
					case QUERY_STRING:
						value = getQueryString();
						break;
					case QUERY_PARAM:
						value = getQueryParameterMap();
						break;
                    case BODY_PARAM:
						value = getBodyParameterMap();
						break;
					case PARAM:
						value = getParameterMap();
						break;
					case FILE:
						value = getUploadedFiles();
						break;
					default:
						break;
					}

				} catch (Exception e) {
					throw new RuntimeException(ParseErrorCode.REQUEST_PARSING_FAILED.getMessage(), e);
				}
				parsedComponentValue = new ParsedObject(value);
				parsedComponents.put(httpComponent, parsedComponentValue);
			}

			return parsedComponentValue;
		}
	}
	
	/**
	 * Builds a fresh map from the container on each call, keeping header names as the container
	 * reports them and every value per name in order.
	 */
	private Map<String,String[]> getParsedHeaders(){
		Enumeration<String> headerNames = super.getHeaderNames();
		Map<String,String[]> headerMap = new HashMap<String, String[]>();
		while(headerNames.hasMoreElements()){
			List<String> headerValueList = new ArrayList<String>();
			String headerName = headerNames.nextElement();
			Enumeration<String> headerValues = super.getHeaders(headerName);
			while(headerValues.hasMoreElements()) {
				headerValueList.add(headerValues.nextElement());
			}
			headerMap.put(headerName, headerValueList.toArray(new String[headerValueList.size()]));
		}
		return headerMap;
	}

	/**
	 * Marks the body as parsed the first time it is asked while no part map exists, then returns
	 * whatever setValidatedFileParts stored.
	 */
	private Map<String,java.util.List<FormDataDefinition>> getParsedMultipart(){
		if(partMap==null && !isBodyParsed) {
			isBodyParsed = true;		
		}	
		return partMap;
	}
	
	@Override
	public void setValidatedComponentValue(Component component,Object value){
		if (component instanceof HttpRequestDefinition.HTTP_REQUEST_COMPONENT) {
			HttpRequestDefinition.HTTP_REQUEST_COMPONENT httpComponent = (HttpRequestDefinition.HTTP_REQUEST_COMPONENT) component;
	
			switch(httpComponent){
			case URI: this.uri = (value instanceof StringDefinition) ? (String) ((StringDefinition)value).getValue() : (String) value;
					break;
			case METHOD: this.method = (value instanceof StringDefinition) ? (String) ((StringDefinition)value).getValue() : (String) value;
					break;
			case HEADER:setValidatedHeaders(value);
					break;
			case QUERY_PARAM:setValidatedQueryParameters(value);
					break;
			case BODY_PARAM:setValidatedBodyParameters(value);
			        break;
			case PARAM:setValidatedParameters(value);
					break;
			case BODY:setValidatedRequestBody(value);
					break;
			case RESPONSE:response = (WAFResponseWrapper) value;
					break;
			default:
					break;
			}
			if(validatedComponents == null) {
				validatedComponents =  new HashMap<Component,Object >();
			}
			validatedComponents.put(httpComponent, value);
		}
	}

	@Override
	public Object getValidatedComponentValue(Component component){
		if (component instanceof HttpRequestDefinition.HTTP_REQUEST_COMPONENT) {
			HttpRequestDefinition.HTTP_REQUEST_COMPONENT httpComponent = (HttpRequestDefinition.HTTP_REQUEST_COMPONENT) component;

			switch(httpComponent){
			case URI: 		return this.getURI();
			case REMOTE_IP:	return this.getRemoteAddr();
			case DOMAIN:    return this.getServerName();
			case PORT: 	    return this.getServerPort();
			case METHOD: 	return this.getMethod();
			case HEADER: 	return this.getHeaderMap();
			case QUERY_STRING: return this.getQueryString();
			case QUERY_PARAM: return this.getQueryParameterMap();
		    case  BODY_PARAM:  return  this.getBodyParameterMap();
			case PARAM: 	break;
			case BODY: 		try {
				return this.getRequestBody();
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE,"{0}", e.getMessage());
				break;
			}
			case RESPONSE: return this.getResponse();
			default: return null;
			}
			return this.getParameterMap();
		}
		else {
			return null;
		}
	}

	@Override
	public String getFragment() {
		return null;
	}

	@Override
	public String getURI() {
		if(uri != null) {
			return uri;
		} 
		
		return super.getRequestURI();
	}
	
	@Override
	public String getPath() {
		String servletPath = this.getServletPath();
		String uri = servletPath != null ? servletPath : "";
		String pathInfo = this.getPathInfo();
		if(pathInfo != null) {
			uri = uri+pathInfo;
		}
		return uri;
	}
	
	@Override
	public String getMethod(){
		if(method!=null){
			return method;
		}else{
			return super.getMethod();
		}
	}
	
	/**
	 * Each of these setters normalizes the value through toMap, so a value that is not a HashMap
	 * clears the override.
	 */
	public void setValidatedParameters(Object value) {
		this.parameterMap = toMap(value);
	}
	
	public void setValidatedQueryParameters(Object value) {
		this.queryParameterMap = toMap(value);
	}

	public void setValidatedBodyParameters(Object value) {
		this.bodyParameterMap = toMap(value);
	}
	
	@Override
    public String getValidatedQueryParameter(String paramName) {

        if (validatedQueryParameterMap != null) {
            String[] values = validatedQueryParameterMap.get(paramName);
            if (values != null) {
                return values[0];
            }
        }

        return null;
    }


    @Override
    public String[] getValidatedQueryParameters(String paramName) {

        if (validatedQueryParameterMap != null) {
            return validatedQueryParameterMap.get(paramName);
        }

        return null;
    }


    @Override
    public String getValidatedBodyParameter(String paramName) {

        if (validatedBodyParameterMap != null) {
            String[] values = validatedBodyParameterMap.get(paramName);
            if (values != null) {
                return values[0];
            }
        }

        return null;
    }

    @Override
    public String[] getValidatedBodyParameters(String paramName) {

        if (validatedBodyParameterMap != null) {
            return validatedBodyParameterMap.get(paramName);
        }

        return null;
    }

    @Override
    public String getValidatedParameter(String paramName) {

        if (validatedQueryParameterMap != null) {
            String[] values = validatedQueryParameterMap.get(paramName);
            if (values != null) {
                return values[0];
            }
        }

        if (validatedBodyParameterMap != null) {
            String[] values = validatedBodyParameterMap.get(paramName);
            if (values != null) {
                return values[0];
            }
        }

        return null;
    }

    @Override
    public void addValidatedQueryParam(String paramName, String paramValue) {

        if (validatedQueryParameterMap == null) {
            validatedQueryParameterMap = new HashMap<>();
        }
        MapUtil.addToMap(validatedQueryParameterMap, paramName, paramValue);
    }

    @Override
    public void addValidatedBodyParam(String paramName, String paramValue) {

        if (validatedBodyParameterMap == null) {
            validatedBodyParameterMap = new HashMap<>();
        }

        MapUtil.addToMap(validatedBodyParameterMap, paramName, paramValue);
    }


	@Override
	public Map<String, String[]> getQueryParameterMap() {
		if (queryParameterMap == null) {
			queryParameterMap = new HashMap<String, String[]>();
			if (charset != null) {
				String query = getQueryString();
				if (query != null) {
					String[] params = query.split("&");
					for (String param : params) {
						if (WAFCommonUtil.isValid(param)) {
							String[] paramNameValuePair = param.split("=", 2);
							String queryParamName = decode(paramNameValuePair[0], characterEncoding);
							String queryParamValue = "";
							if (paramNameValuePair.length > 1) {
								queryParamValue = decode(paramNameValuePair[1], characterEncoding);
							}
							if (queryParamName != null && queryParamValue != null) {
                                MapUtil.addToMap(queryParameterMap, queryParamName, queryParamValue);
							}
						}
					}
				}
			}
		}
		
		return queryParameterMap;
	}
	
	/**
	 * Returns null when decoding fails, for example on a malformed "%" escape, and the caller then
	 * skips the pair.
	 */
	private String decode(String input, String characterEncoding) {
		try {
			return (input == null ? "null" : URLDecoder.decode(input, characterEncoding));
		}
		catch(Exception e) {
			LOGGER.log(Level.WARNING, "Error in character decoding : {0}", e.getMessage());
			return null;
		}
	}

	// Body parameters are the request parameters minus the values that came from the query string
	@Override
    public Map<String, String[]> getBodyParameterMap() {
        // Computed once. Values are removed by equality, and removeAll drops every equal
        // occurrence: with parameter a=["1","2"] and query a=["1"] the body gets a=["2"], and when
        // nothing is left the name is omitted.
        if (bodyParameterMap == null) {
            Map<String, String[]> parameterMap = getParameterMap();
            Map<String, String[]> queryParameterMap = getQueryParameterMap() == null || getQueryParameterMap().isEmpty()
                    ? null : getQueryParameterMap();
            bodyParameterMap = new HashMap<>();
            if (parameterMap != null && !parameterMap.isEmpty()) {
                for (Map.Entry<String, String[]> parameterEntry : parameterMap.entrySet()) {
                    String paramName = parameterEntry.getKey();
                    String[] paramValue = parameterEntry.getValue();
                    if (queryParameterMap != null) {
                        String[] queryParamValue = queryParameterMap.get(paramName);
                        if (queryParamValue != null) {
                            List<String> paramValueAsList = new ArrayList<>(Arrays.asList(paramValue));
                            paramValueAsList.removeAll(Arrays.asList(queryParamValue));
                            if (paramValueAsList.isEmpty()) {
                                continue;
                            }
                            paramValue = paramValueAsList.toArray(new String[paramValueAsList.size()]);
                        }
                    }
                    bodyParameterMap.put(paramName, paramValue);
                }
            }
        }
        return bodyParameterMap;
    }

    @Override
	public Map<String,String[]> getParameterMap(){
		// For REQUEST dispatch, a validated or previously cached map is returned. For forward or
		// include dispatch the map is rebuilt on every call, because the container merges the
		// dispatch's own query parameters into the parameters.
		if (DispatcherType.REQUEST.equals(getDispatcherType())) {
            if (parameterMap != null) {
                return parameterMap;
            }
        } 
		Enumeration<String> e = super.getParameterNames();
        if (e == null)
            return new HashMap<>();
        Map<String, String[]> rawParameterMap = new HashMap<>(super.getParameterMap().size());
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            String[] value = super.getParameterValues(key);
            // Drops names whose values are null or a single empty string, so "?q=" leaves q out of
            // the map.
            if ((!isEmpty(value))) {
                rawParameterMap.put(key, value);
            }
        }
        if (DispatcherType.REQUEST.equals(getDispatcherType())) {
            parameterMap = rawParameterMap;
        }
        return rawParameterMap;
	}
	
	@Override
	public String getParameter(String name) {
		if (getParameterMap().containsKey(name)) {
            String[] values = getParameterMap().get(name);
            if (values != null) {
                return values[0];
            }
        }
        return isEmpty(super.getParameterValues(name)) ? super.getParameter(name) : null;
	}
	
	@Override
	public String[] getParameterValues(String name) {
        return getParameterMap().get(name);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }


	public void setValidatedHeaders(Object value) {
		this.headerMap = toMap(value);
	}
	
	@Override
	public String getHeader(String name){
		if (name != null) {
            name = StringUtil.toLowerCase(name);
        }
		Map<String, String[]> headers = getHeaderMap();
        if (headers != null) {
            String[] values = headers.get(name);
            if (values != null) {
                return values[0];
            }
        }
        return null;
	}
	
	@Override
	public boolean isMultiPartRequest(){
		
		if(isMultipartRequest == null){
			String contentType = getContentType();
			if(contentType != null && contentType.startsWith("multipart/form-data")){
				isMultipartRequest = true;
			}
			else{
				isMultipartRequest = false;
			}
		}
		
		return isMultipartRequest;
	}
	
	@Override
	public Enumeration<String> getHeaderNames() {
		Map<String, String[]> headers = getHeaderMap();
        if (headers != null) {
        	return Collections.enumeration(getHeaderMap().keySet());
        }
		return Collections.<String>emptyEnumeration();
	}
	
	@Override
	public Enumeration<String> getHeaders(String headerName) {
		
		if (headerName != null) {
			headerName = StringUtil.toLowerCase(headerName);
        }
		Map<String, String[]> headers = getHeaderMap();
        if (headers != null) {
            String[] values = headers.get(headerName);
            if (values != null) {
                return Collections.enumeration(Arrays.asList(values));
            }
        }
        return Collections.<String>emptyEnumeration();
	}	
	
	@Override
	public String getContentType() {
		return super.getContentType();
	}

	@Override
	public Map<String, String> getAllCookies() {
		if(cookies == null) {
			cookies = new HashMap<String,String>();
			Cookie[] allCookies = getCookies();
			if(allCookies != null) {
				for(Cookie cookie : allCookies) {
					cookies.put(cookie.getName(), cookie.getValue());
				}
			}
		}
		return cookies;
	}	
	
	@Override
	public String getCookie(String name) {
		return getAllCookies().get(name);
	}
	
	/**
	 * Accepts only HashMap instances and converts each value with convertToArray; any other input,
	 * such as a TreeMap, gives null.
	 */
	private static Map<String,String[]> toMap(Object value){
		if(value instanceof HashMap){
			@SuppressWarnings("unchecked")
			Map<String,Object> valueAsMap = (Map<String,Object>)value;
			Map<String,String[]> normalizedMap = new HashMap<String,String[]>(valueAsMap.size());
			for(String key : valueAsMap.keySet()){
				normalizedMap.put(key,convertToArray(valueAsMap.get(key)));
			}
			return normalizedMap;
		}
		return null;
	}

	/**
	 * A String becomes a one-element array, a String[] is kept as it is, and a List is copied to
	 * an array; any other type maps to a null entry.
	 */
	private static String[] convertToArray(Object validatedValue){
		if(validatedValue instanceof String){
			return new String[]{(String)validatedValue};
		}else if(validatedValue instanceof String[]){
			return (String[]) validatedValue;
		}else if(validatedValue instanceof List){
            return ((List<String>)validatedValue).toArray(new String[0]);
		}
		return null;
	}
	
	/**
	 * Only null or exactly one empty string counts as empty; ["", ""] does not.
	 */
	private boolean isEmpty(String[] value) {
        return value == null || (value.length == 1 && value[0].length() == 0);
    }

	@Override
	public Map<String,String[]> getHeaderMap(){
		Enumeration<String> e = super.getHeaderNames();
		if(e == null)
			return new HashMap<String,String[]>();
		if(headerMap == null){
			headerMap = new HashMap<String,String[]>();		
			while(e.hasMoreElements()){
				String key = e.nextElement();		
				Enumeration<String> values = super.getHeaders(key);
				if(values!=null){
					List<String> headerValues = new ArrayList<String>();
					while(values.hasMoreElements()){
						headerValues.add(values.nextElement().toString());
					}
					headerMap.put(key, headerValues.toArray(new String[0]));
				}
			}
		}
		return headerMap;
	}
	
	@Override
	public String getRemoteAddr() {
		try {
			return WAFAgentProxy.getInstance().switchIP(super.getRemoteAddr(), this);
		} catch (WAFAgentException e) {
			LOGGER.log(Level.SEVERE, "Proxy IP check and switching failed with exception : ", e);
		}
		return super.getRemoteAddr();
	}

	@Override
	public int getServerPort() {
		return super.getServerPort();
	}

	/**
	 * Values that are not a HashMap are ignored and leave partMap as it was.
	 */
	public void setValidatedFileParts(Object validatedObject){
		if(validatedObject instanceof HashMap){
			partMap = (HashMap)validatedObject;
		}
	}
	
	/**
	 * Each part with a file name is written to a "WAF_*.tmp" file in the upload temp directory,
	 * the part's container storage is then deleted, and the file is registered under its field
	 * name. Parts without a file name are skipped.
	 */
	private void initBodyParts() throws ServletException, IOException, GeneralException {
		Collection<Part> parts = super.getParts();
		if(parts != null) {
			for(Part part : parts) {
				WAFPartFormData wafPartFormData = new WAFPartFormData(part);
			if (wafPartFormData.getFileName() != null) {
				File location = CoreFileUtil.getWAFFileUploadTempDirectory();
				File file = File.createTempFile("WAF_", ".tmp", location);
				part.write(file.getAbsolutePath());
				part.delete();

				UploadedFileItem fileItem = new UploadedFileItem(wafPartFormData, file);
				addUploadedFile(wafPartFormData.getFieldName(), fileItem);
			}
		}
	}
	}
	
	@Override
	public Map<String, List<UploadedFileItem>> getUploadedFiles() throws GeneralException {
		if(isMultiPartRequest() && uploadedFiles == null) {
			try {
				initBodyParts();
			} catch (ServletException e) {
				LOGGER.log(Level.SEVERE, "Multipart parsing error", e);
				throw new GeneralException(GeneralErrorCode.UNKNOWN_ERROR, e);
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Multipart parsing error", e);
				throw new GeneralException(GeneralErrorCode.IOEXCEPTION, e);
			}
		}
		return uploadedFiles;
	}
	
	
	@Override
	public void addUploadedFile(String fieldName, UploadedFileItem file){
		if(uploadedFiles == null) {
			uploadedFiles = new HashMap<>();
		}
		
		List<UploadedFileItem> fileList = uploadedFiles.get(fieldName);
		if(fileList == null) {
			fileList = new ArrayList<>();
			uploadedFiles.put(fieldName, fileList);
		}
		
		fileList.add(file);
	}
	
	
	@Override
	public void addBodyParam(String name, String value) {
		if(bodyParameterMap == null) {
			bodyParameterMap = new HashMap<>();
		}
		MapUtil.addToMap(bodyParameterMap, name, value);

		addParam(name, value);
	}
	
	private void addParam(String name, String value) {
		if(parameterMap == null){
			parameterMap = new HashMap<>();
		}
		MapUtil.addToMap(parameterMap, name, value);
	}
	
	
	@Override
	public Map<String, java.util.List<FormDataDefinition>> getBodyParts()throws IOException{
		if(partMap != null){
			return partMap;
		}
		return null;
	}
	
	@Override
	public FormDataDefinition getBodyPart(String name) throws IOException {
		return null;
	}
	
	@Override
	public Object getRequestBody() throws IOException{
		isBodyParsed = true;
		CachedBodyServletInputStream stream = null;
		if(getContentType() == null || getContentType().startsWith("application/x-www-form-urlencoded")){
			return stream;
		}else{
			try{
				stream = (CachedBodyServletInputStream) getInputStream();
				String cachedStr = stream.getInMemoryDataAsString(getCharacterEncoding());
				if(cachedStr==null){
					return stream;
				}else{
					return cachedStr;
				}
			}catch(IOException e){
				LOGGER.log(Level.SEVERE, "IO Exception : {0}", e.getMessage());
				throw e;
			}
		}
	}
	
	@Override
	public ServletInputStream getInputStream() throws IOException {
		Object body = getValidatedBody();
		if(body != null) {
			return new CachedBodyServletInputStream((String)body, getCharacterEncoding());
		}
		
		if(dfos == null) {
			InputStream requestInputStream = super.getInputStream();
			StreamUtil.copy(requestInputStream, getOutputStream(), true, new byte[8192]);
		}
		return getCachedInputStream();
	}
	
	/**
	 * A spilled body is reopened from its file on each call, while an in-memory body is taken from
	 * dfos once and shared.
	 */
	private ServletInputStream getCachedInputStream() throws IOException {
		if(dfos != null) {
			if (!isInMemory()) {
				return new CachedBodyServletInputStream(new FileInputStream(dfos.getFile()));
			}
			
			if(cachedContent == null) {
				cachedContent = dfos.getData();
			}
			return new CachedBodyServletInputStream(cachedContent);
		}
		return super.getInputStream();
	}

	/**
	 * Sink for the body copy, not the response output; the temporary file is named from
	 * "wafupload" and used only if the threshold is passed.
	 */
	public OutputStream getOutputStream() {
		if(dfos == null) {
			File outputFile = CoreFileUtil.getWAFStreamProcessingTempFile("wafupload");
			dfos = new DeferredFileOutputStream(inMemoryThreshold, outputFile);
		}
		return dfos;
	}
	
	/**
	 * Requires dfos to exist unless cachedContent is already set, so call it only after the body
	 * has been copied.
	 */
	public boolean isInMemory() {
		if (cachedContent != null) {
			return true;
		}
		return dfos.isInMemory();
	}

	
	public void setValidatedRequestBody(Object body){
		this.body = body;	
	}
	
	public Object getValidatedBody(){
		return this.body;
	}
	
	@Override
	public HttpResponseDefinition getResponse() {
		return response;
	}

	@Override
	public Object getValue() {
		return this;
	}

	@Override
	public void clean() {
		if(uploadedFiles != null) {
			for(List<UploadedFileItem> files : uploadedFiles.values()) {
				for(UploadedFileItem fileItem : files) {
					fileItem.getTmpFile().delete();
				}
			}
			uploadedFiles = null;
		}
		if(dfos != null && !dfos.isInMemory()) {
			File outputFile = dfos.getFile();
			if(outputFile != null && outputFile.exists()) {
				outputFile.delete();
			}
		}
	}
	
	/**
	 * Always false in this class.
	 */
	public boolean isAuthenticated(){
		return false;
	}
	
	/**
	 * A token is captured only from a WAFPrincipal; any other principal leaves authenticatedToken
	 * as it was.
	 */
	public void setUserPrincipal(Principal principal){
		this.principal = principal;
		if(principal instanceof WAFPrincipal) {
			WAFPrincipal wafPrincipal = (WAFPrincipal) principal;
			authenticatedToken = wafPrincipal.getToken();
		}
	}
	
	@Override
	public Principal getUserPrincipal(){
		if(principal==null){
			return super.getUserPrincipal();
		}
		return principal;
	}

	@Override
	public WAFAppAPI getAppAPI(){
		return associatedHttpAPI;
	}
	
	@Override
	public void setAppAPI(WAFAppAPI appAPI){
		this.associatedHttpAPI = (WAFAppHttpAPI)appAPI;
	}

	@Override
	public WAFPrincipal getRemoteUserPrincipal(){
		return (WAFPrincipal)principal;
	}
	
	@Override
	public boolean isWebHttpAPI(){
		if(authenticatedToken != null) {
			return authenticatedToken instanceof SessionToken;
		}
		return false;
	}
	
	@Override
	public long getContentLengthFromHeader() {
		return super.getContentLength();
	}

	@Override
	public Token getAuthenticatedToken() {
		return authenticatedToken;
	}

	@Override
	public boolean isWriteAPI() {
		if(!HttpMethod.GET.name().equals(getMethod()) && !HttpMethod.HEAD.name().equals(getMethod())) {
			return true;
		}
		return false;
	}

	@Override
	public void setHIPVerified(boolean isHIPVerified) {
		this.isHIPVerified = isHIPVerified;
	}

	@Override
	public boolean isHIPVerified() {
		return this.isHIPVerified;
	}

	@Override
	public void addValidatedParam(String paramName) {
		if(validatedparam == null) {
			validatedparam = new HashSet<>();
		}
		validatedparam.add(paramName);
		
	}

	@Override
	public boolean isValidatedParam(String paramName) {
		if(validatedparam == null) {
			return false;
		}
		return validatedparam.contains(paramName);
	}

	@Override
	public void addValidatedHeader(String headerName) {
		if(validatedHeader == null) {
			validatedHeader = new HashSet<>();
		}
		validatedHeader.add(headerName);
		
	}

	@Override
	public boolean isValidatedHeader(String headerName) {
		if(validatedHeader == null) {
			return false;
		}
		return validatedHeader.contains(headerName);
	}

	@Override
	public void addValidatedCookie(String cookieName) {
		if(validatedCookie == null) {
			validatedCookie = new HashSet<>();
		}
		validatedCookie.add(cookieName);		
	}

	@Override
	public boolean isValidatedCookie(String cookieName) {
		if(validatedCookie == null) {
			return false;
		}
		return validatedCookie.contains(cookieName);
	}
	
	@Override
	public void setMethod(String method) {
		this.method = method;
	}

	@Override
	public boolean isUserAuthorized(String role) {
		UserPrincipal userPrincipal = (UserPrincipal) principal;
		List<String> roles = userPrincipal.getRoles();
		if(roles != null) {
			return roles.contains(role);
		}
		return false;
	}

	// Parsed (as sent) and validated request components of HttpAPIDefinition

	private Map<String, String[]> parsedQueryParameterMap;
	/**
	 * Raw body parameters computed once by getParsedBodyParameterMap and extended by
	 * addParsedBodyParam.
	 */
	private Map<String, String[]> parsedBodyParameterMap;
	/**
	 * Files accepted by validation, kept apart from uploadedFiles.
	 */
	private Map<String, List<UploadedFileItem>> validatedUploadedFiles;

	@Override
	public Map<String, String[]> getParsedHeaderMap() {
		return getParsedHeaders();
	}

	@Override
	public void addValidatedHeader(String headerName, String headerValue) {
		addValidatedHeader(headerName);
	}

	@Override
	public Map<String, String> getParsedCookies() {
		return getAllCookies();
	}

	@Override
	public void addValidatedCookie(String cookieName, String cookieValue) {
		addValidatedCookie(cookieName);
	}

	@Override
	public String getParsedQueryString() {
		return super.getQueryString();
	}

	@Override
	public Map<String, String[]> getParsedQueryParameterMap() {
		if (parsedQueryParameterMap == null) {
			parsedQueryParameterMap = HttpRequestUtil.getQueryParameterMap(characterEncoding != null ? characterEncoding : "UTF-8", super.getQueryString()); //No I18N
		}
		return parsedQueryParameterMap;
	}

	@Override
	public boolean isQueryParamValidated(String paramName) {
		return validatedQueryParameterMap != null && validatedQueryParameterMap.containsKey(paramName);
	}

	@Override
	public String[] getQueryParameterValues(String paramName) {
		return getQueryParameterMap().get(paramName);
	}

	@Override
	public String getQueryParameter(String paramName) {
		String[] values = getQueryParameterValues(paramName);
		return values != null && values.length > 0 ? values[0] : null;
	}

	@Override
	public Map<String, String[]> getParsedParameterMap() {
		return HttpRequestUtil.removeEmptyParameterValues(super.getParameterMap());
	}

	@Override
	public void addParsedBodyParam(String paramName, String paramValue) {
		MapUtil.addToMap(getParsedBodyParameterMap(), paramName, paramValue);
	}

	@Override
	public Map<String, String[]> getParsedBodyParameterMap() {
		if (parsedBodyParameterMap == null) {
			parsedBodyParameterMap = HttpRequestUtil.extractBodyParameters(getParsedQueryParameterMap(), getParsedParameterMap());
		}
		return parsedBodyParameterMap;
	}

	@Override
	public boolean isBodyParamValidated(String paramName) {
		return validatedBodyParameterMap != null && validatedBodyParameterMap.containsKey(paramName);
	}

	@Override
	public String[] getBodyParameterValues(String paramName) {
		return getBodyParameterMap().get(paramName);
	}

	@Override
	public String getBodyParameter(String paramName) {
		String[] values = getBodyParameterValues(paramName);
		return values != null && values.length > 0 ? values[0] : null;
	}

	@Override
	public void addValidatedParam(String paramName, String paramValue) {
		addValidatedParam(paramName);
	}

	@Override
	public Map<String, List<UploadedFileItem>> getParsedUploadedFiles() throws GeneralException {
		return getUploadedFiles();
	}

	@Override
	public void addParsedUploadedFile(String fieldName, UploadedFileItem fileItem) {
		addUploadedFile(fieldName, fileItem);
	}

	@Override
	public void addValidatedUploadedFile(String fieldName, UploadedFileItem fileItem) {
		if (validatedUploadedFiles == null) {
			validatedUploadedFiles = new HashMap<>();
		}
		validatedUploadedFiles.computeIfAbsent(fieldName, name -> new ArrayList<>()).add(fileItem);
	}
}
