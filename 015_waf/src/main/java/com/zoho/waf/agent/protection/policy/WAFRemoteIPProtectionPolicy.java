/*
 * Extends the base policy with the ALLOW_INTERNAL flag. The flag is read from the record with
 * WAFCommonUtil.toBoolean at construction and written back under the same key in getData, so it
 * survives a round trip through the store's getData and add.
 */
package com.zoho.waf.agent.protection.policy;

import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Logger;

public class WAFRemoteIPProtectionPolicy extends WAFProtectionPolicy 
{
	private static final Logger LOGGER = Logger.getLogger(WAFRemoteIPProtectionPolicy.class.getName());
	
	/**
	 * Fields 
	 * */
	
	private static final String ALLOW_INTERNAL = "ALLOW_INTERNAL";
	
	private boolean allowInternal;
	
	public WAFRemoteIPProtectionPolicy(DataFormat data) throws RuleException 
	{
		super(data);
		
		allowInternal = WAFCommonUtil.toBoolean(data.get(ALLOW_INTERNAL));
	}
	
	/**
	 * Package-private. The validator uses it to let internal addresses pass without checking any
	 * rule.
	 */
	boolean allowInternal()
	{
		return allowInternal;
	}
	
	/**
	 * Protection Policy Data
	 * */
	
	@Override
	public DataFormat getData(FormatFactory formatter)
	{
		DataFormat data = super.getData(formatter);
		
		data.put(ALLOW_INTERNAL, allowInternal());
			
		return data;
	}
}
