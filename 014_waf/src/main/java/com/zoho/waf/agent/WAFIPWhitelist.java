/*
 * Holds whitelisted IP entries keyed by id and answers only whether an IPv4 address is covered by
 * an active one. Entries are stored in ipMap; active ones also go into one of four indexes: a
 * 64-bit Roaring bitmap of exact addresses, lists of ranges and subnets, and a list of referenced
 * IP groups. These indexes hold no entry id, so update and remove change ipMap and rebuild them
 * all from it.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.Subnet;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class WAFIPWhitelist {
	
	private static final Logger LOGGER = Logger.getLogger(WAFIPWhitelist.class.getName());

	private Map<Long,WAFWhitelistIP> ipMap;
	/**
	 * Compressed set of exact IPv4 values as longs; adding an address twice keeps one member, and
	 * membership is tested without scanning.
	 */
	private Roaring64NavigableMap ips;
	/**
	 * Range, subnet and group items carry no entry id, so an item cannot be traced back to its
	 * whitelist entry.
	 */
	private List<Range> rangeList;
	private List<Subnet> subnetList;
	private List<WAFIPGroup> references;

	public void init(Collection<DataFormat> data,Map<Long,WAFIPGroup> ipGroupMap) throws WAFAgentException {
		for (DataFormat ipThreatActorData : data) {
			WAFWhitelistIP whitelistIP = new WAFWhitelistIP(ipThreatActorData);
			 this.add(whitelistIP, ipGroupMap);
		}
	}

	/**
	 * Clears all indexes and re-adds every stored entry, continuing past failures. Here the
	 * exception thrown at the end is the last one caught, not the first. Failed entries stay in
	 * ipMap because add stores before indexing.
	 */
	private void init(Map<Long,WAFIPGroup> ipGroupMap) throws WAFAgentException{

		if(this.ipMap != null){

			Map<Long, WAFWhitelistIP> storedIPMap = this.ipMap;
			this.ipMap = null;
			this.ips = null;
			this.rangeList = null;
			this.subnetList = null;
			this.references = null;
			WAFAgentException failure = null;
			for (Map.Entry<Long, WAFWhitelistIP> ipThreatActorEntry : storedIPMap.entrySet()) {
				WAFWhitelistIP whitelistIP = ipThreatActorEntry.getValue();
				try {
					this.add(whitelistIP, ipGroupMap);
				} catch (WAFAgentException e) {
					failure = e;
				}
			}
			if(failure != null){
				throw failure;
			}

		}
	}

	/**
	 * Stores by id, replacing any entry with that id, and indexes only active entries, choosing
	 * range, then subnet, then reference, else exact address. The bitmap and lists only append, so
	 * re-adding an id leaves its earlier index item until a rebuild.
	 */
	public void add(WAFWhitelistIP ip,Map<Long,WAFIPGroup> ipGroupMap) throws WAFAgentException {
		if(ipMap==null){
			ipMap = new HashMap<>();
		}
		ipMap.put(ip.getID(), ip);

		if(ip.getStatus()){

			if(ip.isRange()){
				this.addToRange(ip);
			}
			else if(ip.isSubnet()){
				this.addToSubnet(ip);
			}
			else if(ip.isReference()){
				this.addToReference(ip,ipGroupMap);
			}
			else{
				this.addToMap(ip);
			}
		}

		
	}

	private void addToMap(WAFWhitelistIP ip)
	{
		if(this.ips == null){
			this.ips = new Roaring64NavigableMap();
			
		}

		this.ips.add(ip.getIP());
	}

	private void addToSubnet(WAFWhitelistIP ip)
	{
		if(this.subnetList == null){
			this.subnetList = new ArrayList<>();
		}

		Subnet subnetInfo = new Subnet(ip.getIP(), ip.getSubnet());
		this.subnetList.add(subnetInfo);
	}

	private void addToRange(WAFWhitelistIP ip)
	{
		if(this.rangeList == null){
			this.rangeList = new ArrayList<>();
		}

		Range range = new Range(ip.getIP(),ip.getToIP(),null);
		this.rangeList.add(range);
	}

	/**
	 * Fails when the group map is null or lacks the referenced group id; the group object itself
	 * is kept, so lookups see its later contents.
	 */
	public void addToReference(WAFWhitelistIP ip,Map<Long,WAFIPGroup> ipGroupMap) throws WAFAgentException
	{
		if(ipGroupMap == null){
			LOGGER.log(Level.SEVERE,"IP group is null so cannot update whitelist-ip with reference");
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_ADD_FAILED);
		}

		long referenceID = ip.getReferenceGroupAutoId();
		WAFIPGroup ipGroup = ipGroupMap.get(referenceID);
		if(ipGroup == null){
			LOGGER.log(Level.SEVERE,"IP group {0} doesnot exist in ipGroupMap, so cannot add whitelist-ip with reference",referenceID);
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_ADD_FAILED);
		}
		if(this.references == null)
		{
			this.references = new ArrayList<>();
		}
		this.references.add(ipGroup);
	}

	/**
	 * Requires an entry with the same id to exist already, replaces it, then rebuilds.
	 */
	public void update(WAFWhitelistIP whitelistIP,Map<Long,WAFIPGroup> ipGroupMap) throws WAFAgentException {
		
		long whitelistIPId = whitelistIP.getID();

		if(ipMap == null){
			LOGGER.log(Level.SEVERE,"whitelist IP is null so cannot update");
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_MODIFY_FAILED);
		}
		
		WAFWhitelistIP storedIP = ipMap.get(whitelistIPId);
		if(storedIP == null){
			LOGGER.log(Level.SEVERE,"whitelist ip doesnot contain an entry for the ip : {0}",whitelistIPId);
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_MODIFY_FAILED);
		}
		ipMap.put(whitelistIPId,whitelistIP);
		this.init(ipGroupMap);
	}

	/**
	 * Only the argument's id is used; removing it from ipMap and rebuilding is what drops its
	 * address from the bitmap and lists.
	 */
	public void remove(WAFWhitelistIP whitelistIP,Map<Long,WAFIPGroup> ipGroupMap) throws WAFAgentException {
		
		long whitelistIPId = whitelistIP.getID();

		if(ipMap == null){
			LOGGER.log(Level.SEVERE,"whitelist IP is null");
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_DELETE_FAILED);
		}
		
		
		WAFWhitelistIP storedIP = ipMap.get(whitelistIPId);
		if(storedIP == null){
			LOGGER.log(Level.SEVERE,"whitelist ip doesnot contain an entry for the ip : {0}",whitelistIPId);
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.WHITELIST_IP_DELETE_FAILED);
		}
		
		ipMap.remove(whitelistIPId);
		this.init(ipGroupMap);
	}

	public boolean contains(IP ipAsObj) {

		long ipAsLong = ipAsObj.getIPv4AsLong();
		
		if(this.ips != null && this.ips.contains(ipAsLong)){
			return true;
		}

		if(this.rangeList != null){
			for (Range<Long> range : this.rangeList) {
				if(range.contains(ipAsLong)){
					return true;
				}
			}
		}
		
		if(this.subnetList != null){
			for (Subnet subnet : this.subnetList) {
				if(subnet.isInRange(ipAsLong)){
					return true;
				}
			}
		}

		if(this.references != null){
			for(WAFIPGroup reference : this.references){
				if(reference.contains(ipAsObj)){
					return true;
				}
			}
		}

		return false;
	}

	Map<Long,WAFWhitelistIP> getWhitelistIPMap(){

		return this.ipMap;
	}
	
	/**
	 * Returns serialized data for every stored entry, active or not, in HashMap order; the
	 * collection is empty when nothing was added.
	 */
	public Collection<DataFormat> getData(FormatFactory formatter){
		
		Collection<DataFormat> data = new ArrayList<>();

		if(this.ipMap != null){
			for(Map.Entry<Long,WAFWhitelistIP> ipEntry : this.ipMap.entrySet()){
				data.add(ipEntry.getValue().getData(formatter));
			}
		}
		
		
		return data;
	}
}
