package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.location.WAFLocation;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>
 * GeoFence protection rule allows or blocks IP Access from the configured
 * locations and allows to enable accessing application endpoints via
 * Local Network (LAN).
 * </p>
 * When rule is applied,the request IP is checked against the configured GeoFence
 * locations. If validation fails, or if the request comes via LAN while LAN
 * access is disabled, validation will be failed. 
 * 
 * @see com.zoho.waf.api.protection.GeoFenceProtectionValidator
 */
public class GeoFenceProtectionRule extends HttpAPIProtectionRule {
	/**
	 * Geo fence protection rule name
	 */
	public static final String NAME = "NAME";
	/**
	 * Geo fence protection action (Allowed, Block)
	 */
	public static final String ACTION = "ACTION";
	public static final String ALLOW_LAN = "ALLOW_LAN";
	public static final String LOCATION_LIST = "LOCATION_LIST";
	
	private String name;
	private int action;
	private String type;
	private boolean allowLAN;
	private Collection<WAFLocation> locationList;
	
	/**
	 * Name and type are set only here; update leaves both unchanged.
	 */
	public GeoFenceProtectionRule(WAFApp app, DataFormat data) throws RuleException, APIException {
		super(app, data);
		this.name = data.getString(NAME);
		type = data.getString("TYPE");
		// action is an index into ACTION_TYPE: 0 allows matching locations, 1 blocks them.
		this.action = WAFCommonUtil.toInt(data.get(ACTION));
		this.allowLAN = WAFCommonUtil.toBoolean(data.get(ALLOW_LAN));
		initLocation(data.getAllChildAsFormat(LOCATION_LIST));
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public int getAction() {
		return action;
	}

	public boolean getAllowLAN() {
		return allowLAN;
	}
	
	public Collection<WAFLocation> getLocationList() {
		return locationList;
	}

	@Override
	public void update(DataFormat data) throws RuleException, APIException {
		super.update(data);
		this.action = WAFCommonUtil.toInt(data.get(ACTION));
		this.allowLAN = WAFCommonUtil.toBoolean(data.get(ALLOW_LAN));
		// The list is cleared before the rebuild, so an update with no locations leaves it null
		// instead of keeping the old entries.
		this.locationList = null;
		initLocation(data.getAllChildAsFormat(LOCATION_LIST));
	}

	/**
	 * The index must equal the stored action number. The validator uses values()[action], so
	 * reordering these constants swaps allow and block.
	 */
	public enum ACTION_TYPE {
		ALLOW(0),
		BLOCK(1);

		private int index;

		ACTION_TYPE(int index) {
			this.index = index;
		}

		public int getIndex() {
			return this.index;
		}
	}
	
	/**
	 * A null or empty collection leaves locationList as it is, which is null when no locations
	 * were ever configured.
	 */
	private void initLocation(Collection<DataFormat> locationlist) {
		if(locationlist != null && !locationlist.isEmpty()) {
			locationList = new ArrayList<WAFLocation>();
			for(DataFormat locationData : locationlist) {
				WAFLocation location = new WAFLocation(locationData);
				locationList.add(location);
			}
		}
		
	}
	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data=super.getData(formatter);
		data.put(ACTION, getAction());
		data.put(ALLOW_LAN, getAllowLAN());
		
		// Without locations, LOCATION_LIST is left out of the output.
		if(getLocationList()!=null)
		{
			Collection<DataFormat>locationData=new ArrayList<DataFormat>();
			for(WAFLocation location : getLocationList())
			{
				locationData.add(location.getData(formatter));
			}
			data.putChildViaFormat(LOCATION_LIST,locationData);
		}
		
		return data;
	}
}
