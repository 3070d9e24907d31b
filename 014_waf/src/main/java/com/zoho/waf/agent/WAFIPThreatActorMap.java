/*
 * Keeps threat-actor IP entries keyed by threat id and answers whether an IPv4 address matches an
 * active entry, or which actor it matches. Every added actor is stored in ipMap. Only actors whose
 * status is true also go into one lookup index: exact address, range, subnet or referenced IP
 * group. update and remove change ipMap and then rebuild all four indexes from it, so the indexes
 * are always derived from ipMap.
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
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFIPThreatActorMap {
	
	private static final Logger LOGGER = Logger.getLogger(WAFIPThreatActorMap.class.getName());

	/**
	 * All actors by threat id, active or not; the rebuild in init and getData both read from here.
	 */
	private Map<Long,WAFIPThreatActor> ipMap;
	/**
	 * Threat id to the exact IPv4 value as a long; contains scans these values, so a lookup is
	 * linear in the number of exact entries.
	 */
	private Map<Long,Long> ips;
	private Map<Long,Range> rangeMap;
	private Map<Long,Subnet> subnetMap;
	private Map<Long,WAFIPGroup> referencesMap;


	/**
	 * Adds each record in order; the first failing record stops the loop, and the records before
	 * it stay added.
	 */
	public void init(Collection<DataFormat> data,Map<Long,WAFIPGroup> ipGroupMap) throws WAFAgentException {
		for (DataFormat ipThreatActorData : data) {
			WAFIPThreatActor ipThreatActor = new WAFIPThreatActor(ipThreatActorData);
			 this.add(ipThreatActor,ipGroupMap);
		}
	}

	/**
	 * Rebuilds every index from scratch. Fields are nulled first so add recreates them. The loop
	 * goes on past a failed add so one bad reference does not drop the rest, and the first failure
	 * is thrown once all entries are re-added. A failed actor stays in ipMap because add stores it
	 * before indexing.
	 */
	private void init(Map<Long,WAFIPGroup> ipGroupMap) throws WAFAgentException{

		if(this.ipMap != null){

			Map<Long, WAFIPThreatActor> storedIPMap = this.ipMap;
			this.ipMap = null;
			this.ips = null;
			this.rangeMap = null;
			this.subnetMap = null;
			this.referencesMap = null;
			WAFAgentException failure = null;
			for (Map.Entry<Long, WAFIPThreatActor> ipThreatActorEntry : storedIPMap.entrySet()) {
				WAFIPThreatActor ipThreatActor = ipThreatActorEntry.getValue();
				try {
					this.add(ipThreatActor,ipGroupMap);
				} catch (WAFAgentException e) {
					if(failure == null){
						failure = e;
					}
				}
			}
			if(failure != null){
				throw failure;
			}

		}
	}

	/**
	 * Stores first, then indexes only active actors, checking range, then subnet, then reference,
	 * else exact address; an actor flagged as more than one kind lands only in the first.
	 */
	public void add(WAFIPThreatActor ip,Map<Long,WAFIPGroup> ipGroupMap) throws WAFAgentException {
		if(ipMap==null)
		{
			ipMap = new HashMap<>();
		}

		ipMap.put(ip.getThreatId() , ip);
		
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

	private void addToMap(WAFIPThreatActor ip)
	{
		if(this.ips == null){
			this.ips = new HashMap<>();
			
		}

		this.ips.put(ip.getThreatId(),ip.getIP());
	}

	private void addToSubnet(WAFIPThreatActor ip)
	{
		if(this.subnetMap == null){
			this.subnetMap = new HashMap<>();
		}

		Subnet subnetInfo = new Subnet(ip.getIP(), ip.getSubnet());
		this.subnetMap.put(ip.getThreatId(),subnetInfo);
	}

	private void addToRange(WAFIPThreatActor ip)
	{
		if(this.rangeMap == null){
			this.rangeMap = new HashMap<>();
		}

		Range range = new Range(ip.getIP(),ip.getToIP(),null);
		this.rangeMap.put(ip.getThreatId(),range);
	}

	/**
	 * Throws when no group map is given or it lacks the referenced group id; in both cases add has
	 * already put the actor in ipMap.
	 */
	public void addToReference(WAFIPThreatActor ip,Map<Long,WAFIPGroup> ipGroupMap) throws WAFAgentException
	{
		if(ipGroupMap == null){
			LOGGER.log(Level.SEVERE,"IP group is null so cannot update ipThreatActor with reference");
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.IP_THREAT_ACTOR_ADD_FAILED);
		}

		long referenceID = ip.getReferenceGroupAutoId();
		WAFIPGroup ipGroup = ipGroupMap.get(referenceID);
		if(ipGroup == null){
			LOGGER.log(Level.SEVERE,"IP group {0} doesnot exist in ipGroupMap, so cannot add ipThreatActor with reference",referenceID);
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.IP_THREAT_ACTOR_ADD_FAILED);
		}
		if(this.referencesMap == null)
		{
			this.referencesMap = new HashMap<>();
		}
		this.referencesMap.put(ip.getThreatId(),ipGroup);
	}

	/**
	 * Replaces the stored actor and rebuilds. For example, an active range actor 7 updated with
	 * status false stays in ipMap and getData, but contains no longer matches it.
	 */
	public void update(WAFIPThreatActor ipThreatActor,Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException {
		
		long threatActorID = ipThreatActor.getThreatId();

		if(ipMap == null){
			LOGGER.log(Level.SEVERE,"IP threat actor is null so cannot update");
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.IP_THREAT_ACTOR_MODIFY_FAILED);
		}
		
		WAFIPThreatActor storedIP = ipMap.get(threatActorID);
		if(storedIP == null){
			LOGGER.log(Level.SEVERE,"IP threat actor map doesnot contain an entry for the threat ip : {0}",threatActorID);
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.IP_THREAT_ACTOR_MODIFY_FAILED);
		}
		ipMap.put(threatActorID,ipThreatActor);
		this.init(ipGroupMap);
	}

	/**
	 * Only the argument's threat id is used; the rebuild drops the entry from every index.
	 */
	public void remove(WAFIPThreatActor ipThreatActor,Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException {
		
		long threatActorID = ipThreatActor.getThreatId();

		if(ipMap == null){
			LOGGER.log(Level.SEVERE,"IP threat actor is null so cannot delete");
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.IP_THREAT_ACTOR_DELETE_FAILED);
		}

		
		WAFIPThreatActor storedIP = ipMap.get(threatActorID);
		if(storedIP == null){
			LOGGER.log(Level.SEVERE,"IP threat actor map doesnot contain an entry for the threat ip : {0}",threatActorID);
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.IP_THREAT_ACTOR_DELETE_FAILED);
		}
		
		ipMap.remove(threatActorID);
		this.init(ipGroupMap);
	}

	/**
	 * Returns true at the first hit, checking exact, range, subnet, then reference; ranges and
	 * subnets compare the IPv4 long, and groups get the whole IP object.
	 */
	public boolean contains(IP ipAsObj) {

		String ipAsStr = (String) ipAsObj.getValue();
		long ipAsLong = ipAsObj.getIPv4AsLong();
		
		if(this.ips != null && this.ips.values().contains(ipAsLong)){
			return true;
		}

		if(this.rangeMap != null){
			for (Range<Long> range : this.rangeMap.values()) {
				if(range.contains(ipAsLong)){
					return true;
				}
			}
		}
		
		if(this.subnetMap != null){
			for (Subnet subnet : this.subnetMap.values()) {
				if(subnet.isInRange(ipAsLong)){
					return true;
				}
			}
		}

		if(this.referencesMap != null){
			for(WAFIPGroup reference : this.referencesMap.values()){
				if(reference.contains(ipAsObj)){
					return true;
				}
			}
		}

		return false;
	}

	Map<Long,WAFIPThreatActor> getIPThreatActorMap(){

		return this.ipMap;
	}

	/**
	 * Same search order as contains, but returns the stored actor whose index entry matched, or
	 * null. When entries overlap within one index, HashMap iteration order decides which actor is
	 * returned.
	 */
	WAFIPThreatActor getIPThreatActor(IP ipAsObj){

		long ipAsLong = ipAsObj.getIPv4AsLong();
		
		if(this.ips != null){
			for(Map.Entry<Long,Long> ipEntry : this.ips.entrySet()){

				if(ipEntry.getValue() == ipAsLong){
					return ipMap.get(ipEntry.getKey());
				}
			}
		}

		if(this.rangeMap != null){
			for(Map.Entry<Long,Range> rangeEntry : this.rangeMap.entrySet()){

				if(rangeEntry.getValue().contains(ipAsLong)){
					return ipMap.get(rangeEntry.getKey());
				}
			}
		}
		
		if(this.subnetMap != null){
			for(Map.Entry<Long,Subnet> subnetEntry : this.subnetMap.entrySet()){

				if(subnetEntry.getValue().isInRange(ipAsLong)){
					return ipMap.get(subnetEntry.getKey());
				}
			}
		}

		if(this.referencesMap != null){

			for(Map.Entry<Long,WAFIPGroup> referenceEntry : this.referencesMap.entrySet()){

				if(referenceEntry.getValue().contains(ipAsObj)){
					return ipMap.get(referenceEntry.getKey());
				}
			}
		}

		return null;
	}
	
	/**
	 * Serializes every stored actor, inactive ones included, in the shape init reads back.
	 */
	public Collection<DataFormat> getData(FormatFactory formatter){
		
		Collection<DataFormat> data = new ArrayList<>();
	
		if(this.ipMap != null){
			for(Map.Entry<Long,WAFIPThreatActor> ipEntry : this.ipMap.entrySet()){
				data.add(ipEntry.getValue().getData(formatter));
			}
		}
		return data;
	}
}
