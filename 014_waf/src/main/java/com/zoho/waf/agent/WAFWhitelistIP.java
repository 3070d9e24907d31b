/*
 * Holds one whitelist entry read from a DataFormat: an IP, optionally a TO_IP, a subnet or a
 * reference group ID, plus a status and an entry ID. Optional fields use -1 to mean absent;
 * isRange, isSubnet and isReference test for that value, and getData leaves such fields out of the
 * record it writes.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

public class WAFWhitelistIP implements DataFormattable
{

	public static final String IP = "IP";
	public static final String TO_IP = "TO_IP";
	public static final String STATUS = "STATUS";
	public static final String SUBNET = "SUBNET";
	public static final String REFERENCE_GROUP_AUTO_ID = "REFERENCE_GROUP_AUTO_ID";
	public static final String WHITELIST_IP_ID = "WHITELIST_IP_ID";

	private long listId;
	private long ip;
	private long toIp;
	private int subnet;
	private long referenceGroupAutoId;
	private boolean status;

	public WAFWhitelistIP(DataFormat data)
	{
		this.listId = WAFCommonUtil.toLong(data.get(WHITELIST_IP_ID));
		this.ip = WAFCommonUtil.toLong(data.get(IP));
		this.toIp = WAFCommonUtil.toLong(data.get(TO_IP));
		this.subnet = WAFCommonUtil.toInt(data.get(SUBNET));
		this.status = WAFCommonUtil.toBoolean(data.get(STATUS));
		this.referenceGroupAutoId = WAFCommonUtil.toLong(data.get(REFERENCE_GROUP_AUTO_ID));
	}
	
	public long getIP()
	{
		return this.ip;
	}
	
	public long getToIP()
	{
		return this.toIp;
	}
	
	public int getSubnet()
	{
		return this.subnet;
	}
	
	public long getReferenceGroupAutoId()
	{
		return this.referenceGroupAutoId;
	}
	
	public long getID()
	{
		return this.listId;
	}
	
	public boolean getStatus()
	{
		return this.status;
	}
	
	public boolean isRange()
	{
		// For example, an IP with TO_IP -1 is a single address, while any other TO_IP makes the
		// entry a range.
		return this.toIp != -1;
	}
	
	public boolean isSubnet()
	{
		// A SUBNET of -1 means the entry carries no subnet.
		return this.subnet != -1;
	}
	
	public boolean isReference()
	{
		return this.referenceGroupAutoId != -1;
	}

	@Override
	public DataFormat getData(FormatFactory formatter)
	{
		DataFormat data = formatter.newInstance();

		if (getIP() != -1)
		{
			data.put(IP, getIP());
		}

		if (getToIP() != -1)
		{
			data.put(TO_IP, getToIP());
		}

		if (getSubnet() != -1)
		{
			data.put(SUBNET, getSubnet());
		}

		if (getReferenceGroupAutoId() != -1)
		{
			data.put(REFERENCE_GROUP_AUTO_ID, getReferenceGroupAutoId());
		}

		// STATUS and WHITELIST_IP_ID are always written, even when the ID is -1, unlike the
		// optional fields above.
		data.put(STATUS, getStatus());
		
		data.put(WHITELIST_IP_ID, getID());

		return data;
	}
}
