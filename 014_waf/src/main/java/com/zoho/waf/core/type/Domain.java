/*
 * Holds a domain name with optional top, second and lower level labels supplied by the caller. The
 * isInternal flag is worked out lazily through DomainUtil and cached in a nullable Boolean.
 * isTrusted reports true only when its field holds Boolean.TRUE. Parsed components are kept in a
 * map that is created on first use.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.DomainDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.DomainUtil;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class Domain implements DomainDefinition
{
	protected final String domain;
	
	private String tld;
	private String sld;
	private String lld;
	
	protected Map<Component,ParsedObject> parsedComponents;
	private Boolean isInternal;
	private Boolean isTrusted;
	
	/**
	 * With this constructor, tld, sld and lld stay null.
	 */
	public Domain(String domain) {
		this.domain = domain;
	}
	
	public Domain(String domain,String tld,String sld,String lld) {
		this.domain = domain;
		this.tld = tld;
		this.sld = sld;
		this.lld = lld;
	}
	
	
	@Override
	public Object getValue() {
		return domain;
	}



	@Override
	public String getTLD() {
		return tld;
	}


	@Override
	public String getSLD() {
		return sld;
	}


	@Override
	public String getLLD() {
		return lld;
	}
	
	

	@Override
	public boolean isInternal() {
		if(isInternal == null) {
			try {
				isInternal = DomainUtil.isInternal(domain);
			} catch (UnknownHostException e) {
				// The lookup failure is not cached, so a later call asks DomainUtil again.
				return false;
			}
		}
		return isInternal;
	}


	@Override
	public boolean isTrusted() {
		return Boolean.TRUE.equals(isTrusted);
	}

	@Override
	public boolean isMalicious() {
		return false;
	}

	@Override
	public String toString() {
		Object value = getValue();
		if(value != null) {
			return value.toString();
		}
		return null;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		// The map is created lazily, and a repeated component replaces its earlier value.
		if(this.parsedComponents == null) {
			parsedComponents = new HashMap<>();
		}
		this.parsedComponents.put(component, componentValue);
		
	}

	public String getDomain() {
		return domain;
	}
	
}
