/*
 * Adds either a single user ID or a user ID range to the shared threat actor fields; TO_USER_ID
 * decides which of the two applies.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class WAFUserThreatActor extends WAFThreatActor
{
	// Metadata
	public static final String USER = "USER_ID"; 		
	public static final String TO_USER = "TO_USER_ID"; 	

	// Variables
	private long user; 									
	private long toUser; 								

	public WAFUserThreatActor(DataFormat data)
	{
		super(data);
		this.user = WAFCommonUtil.toLong(data.get(USER));
		this.toUser = WAFCommonUtil.toLong(data.get(TO_USER));
	}
	
	public long getUser()
	{
		return this.user;
	}
	
	public long getToUser()
	{
		return this.toUser;
	}
	
	public boolean isRange()
	{
		// -1 marks no upper bound: USER_ID 100 with TO_USER_ID -1 is a single user, while
		// TO_USER_ID 200 makes a range.
		return this.toUser != -1;
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter)
	{
		DataFormat data = super.getData(formatter);

		// -1 values are left out, so a single-user actor is written without TO_USER_ID.
		if (getUser() != -1)
		{
			data.put(USER, getUser());
		}

		if (getToUser() != -1)
		{
			data.put(TO_USER, getToUser());
		}

		return data;
	}
}
