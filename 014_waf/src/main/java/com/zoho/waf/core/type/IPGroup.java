/*
 * Builds a set of IP entries from IP_LIST definitions and answers membership for an IP. Each
 * enabled entry goes into one of three stores by its kind: single addresses into a 64-bit Roaring
 * bitmap, ranges into a Range list and subnets into a Subnet list. Each store is created on first
 * use. contains tries the bitmap, then each range, then each subnet, and returns on the first
 * match.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.agent.WAFIP;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.Subnet;
import com.zoho.waf.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class IPGroup {
	
	public static final String IP_LIST = "IP_LIST";

	private Roaring64NavigableMap ips;
	private List<Range> rangeList;
	private List<Subnet> subnetList;

	
	public IPGroup(DataFormat data) {
		Collection<DataFormat> ipList = data.getAllChildAsFormat(IP_LIST);
		init(ipList);
	}
	
	private void init(Collection<DataFormat> ipList) {
		if(ipList != null) {
			for (DataFormat ipData : ipList) {
				WAFIP ip = new WAFIP(ipData);
				add(ip);
			}
		}
	}

	public void add(WAFIP ip) {
		// Entries whose status is false are skipped completely.
		if(ip.getStatus()) {
			// The range check comes first, so an entry flagged as both a range and a subnet is
			// stored as a range.
			if(ip.isRange()) {
				addToRange(ip);
			}else if(ip.isSubnet()) {
				addToSubnet(ip);
			}else {
				addToMap(ip);
			}
		}
	}
	
	private void addToMap(WAFIP ip) {
		if(ips == null) {
			ips = new Roaring64NavigableMap();
		}
		ips.add(ip.getIP());
	} 

	private void addToSubnet(WAFIP ip) {
		if(subnetList == null) {
			subnetList = new ArrayList<>();
		}
		Subnet subnetInfo = new Subnet(ip.getIP(), ip.getSubnet());
		subnetList.add(subnetInfo);
	}

	private void addToRange(WAFIP ip) {
		if(rangeList == null) {
			rangeList = new ArrayList<>();
		}
		Range range = new Range(ip.getIP(),ip.getToIP(),null);
		rangeList.add(range);
	}

	public boolean contains(IP ipAsObj) {
		// Every store is compared against this IPv4 number, so an address that is not IPv4 is
		// looked up as -1.
		long ipAsLong = ipAsObj.getIPv4AsLong();
		if(ips != null && ips.contains(ipAsLong)) {
			return true;
		}
		if(rangeList != null) {
			// rangeList is declared with a raw Range type and is read here as Range<Long>,
			// matching the long bounds given in addToRange.
			for (Range<Long> range : rangeList) {
				if(range.contains(ipAsLong)) {
					return true;
				}
			}
		}
		if(subnetList != null) {
			for (Subnet subnet : subnetList) {
				if(subnet.isInRange(ipAsLong)) {
					return true;
				}
			}
		}
		return false;
	}
	
}
