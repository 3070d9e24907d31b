/*
 * Indexes user threat actors for lookup by user ID. Every actor is kept in userMap by threat ID,
 * but only active ones are also placed in users, for single IDs, or in rangeMap, for ranges;
 * contains and getUserThreatActor consult only those two lookup maps. update and remove change
 * userMap and then rebuild both lookup maps from it, so status changes and removals reach the
 * lookups. All three maps are created lazily.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFUserThreatActorMap
{
	private static final Logger LOGGER = Logger.getLogger(WAFUserThreatActorMap.class.getName());
	
	/**
	 * Every actor added, active or not; the lookup maps are rebuilt from it.
	 */
	private Map<Long, WAFUserThreatActor> userMap; //KEY - ThreatId,VALUE-WAFUserThreatActor
	/**
	 * Active single-user actors only, mapping threat ID to user ID.
	 */
	private Map<Long, Long> users; //KEY-ThreatId, VALUE-UserId
	/**
	 * Active range actors only, mapping threat ID to a Range over user IDs.
	 */
	private Map<Long, Range> rangeMap; //KEY - ThreatId,VALUE-Range
	
	public WAFUserThreatActorMap()
	{
	}
	
	public void init(Collection<DataFormat> data) throws WAFAgentException
	{
		// Each record goes through add, so the same status and range rules apply as for later
		// additions.
		for (DataFormat userThreatActorData : data)
		{
			WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
			add(userThreatActor);
		}
	}
	
	private void init() throws WAFAgentException
    {
        // Clears all three maps and re-adds every stored actor, so inactive actors drop out of the
        // lookups while staying in userMap. If userMap is empty here it ends as null, so once the
        // last actor is removed a further update or remove throws.
        if (this.userMap != null)
        {
            Map<Long, WAFUserThreatActor> storedUserMap = this.userMap;
            this.userMap = null;
            // Lookup maps are rebuilt from the stored threat actors
            this.users = null;
            this.rangeMap = null;

            for (Map.Entry<Long, WAFUserThreatActor> userThreatActorEntry : storedUserMap.entrySet())
            {
                WAFUserThreatActor userThreatActor = userThreatActorEntry.getValue();
                this.add(userThreatActor);
            }
        }
    }

	public void add(WAFUserThreatActor user) throws WAFAgentException
	{
        if (userMap == null)
        {
            userMap = new HashMap<>();
        }
        
        // Stored regardless of status, which is why getData also returns inactive actors; a
        // repeated threat ID replaces the earlier actor here.
        userMap.put(user.getThreatId(), user);
        
        if (user.getStatus())
        {
            if (user.isRange())
            {
            	addToRange(user);
            }
            else
            {
            	addToMap(user);
            }
        }
	}
	
	private void addToMap(WAFUserThreatActor user)
	{
		if(this.users == null)
		{
			this.users = new HashMap<>();
		}
		this.users.put(user.getThreatId(), user.getUser());
	}
	
	private void addToRange(WAFUserThreatActor user)
	{
		if(this.rangeMap == null)
		{
			this.rangeMap = new HashMap<>();
		}
		// Range spans USER_ID to TO_USER_ID of the actor.
		Range range = new Range(user.getUser(), user.getToUser(), null);
		this.rangeMap.put(user.getThreatId(), range);
	}
	
	public void update(WAFUserThreatActor userThreatActor) throws WAFAgentException
	{
		long threatActorID = userThreatActor.getThreatId();
		
		// update needs an existing userMap and an entry with the same threat ID; otherwise it logs
		// and throws USER_THREAT_ACTOR_MODIFY_FAILED, so update never adds a new actor.
		if (this.userMap == null)
        {
			//usersThreat actor is null so cannot update
			LOGGER.log(Level.SEVERE, "User threat actor is null so cannot update");
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.USER_THREAT_ACTOR_MODIFY_FAILED);
        }

        WAFUserThreatActor storedUser = this.userMap.get(threatActorID);
        
        if (storedUser == null)
        {
            //The users map doesnot contain an entry for the given threat user
        	LOGGER.log(Level.SEVERE, "User threat actor map doesnot contain an entry for the threat user : {0}", threatActorID); //NO I18N
        	throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.USER_THREAT_ACTOR_MODIFY_FAILED);
        }
        // Replacing and then calling init() reindexes from scratch; for example, setting status
        // false on a stored single-user actor removes its user ID from users.
        this.userMap.put(threatActorID, userThreatActor);
        init();
	}
	
	public void remove(WAFUserThreatActor userThreatActor) throws WAFAgentException
	{
		long threatActorID = userThreatActor.getThreatId();
		
		// remove follows the same checks as update, throwing USER_THREAT_ACTOR_DELETE_FAILED
		// instead.
		if (this.userMap == null)
        {
			//user threat actor is null so cannot delete
            LOGGER.log(Level.SEVERE, "user threat actor is null so cannot delete");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.USER_THREAT_ACTOR_DELETE_FAILED);
        }
		
		WAFUserThreatActor storedUser = this.userMap.get(threatActorID);

		if (storedUser == null)
        {
            //user threat actor map doesnot contain an entry for the threat user
			LOGGER.log(Level.SEVERE, "user threat actor map doesnot contain an entry for the threat user : {0}", threatActorID); //NO I18N
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.USER_THREAT_ACTOR_DELETE_FAILED);
        }
		this.userMap.remove(threatActorID);
		
		this.init();
	}
	
	public boolean contains(long userID)
	{
		// Single IDs are checked first by scanning the values of users, then each range in turn.
		if (this.users != null && this.users.values().contains(userID))
		{
			return true;
		}
		else if(this.rangeMap != null)
		{
			for(Range<Long> range : this.rangeMap.values())
			{
				if(range.contains(userID))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	Map<Long, WAFUserThreatActor> getUserThreatActorMap()
	{
		return this.userMap;
	}
	
	WAFUserThreatActor getUserThreatActor(long userID)
	{
		if (this.users != null)
		{
			for (Map.Entry<Long, Long> userEntry : this.users.entrySet())
			{
				// getValue() is a Long compared with a long, so it is unboxed and compared by
				// value. Single IDs are tried before ranges, and among several matches the first
				// in HashMap iteration order wins.
				if (userEntry.getValue() == userID)
				{
					return this.userMap.get(userEntry.getKey());
				}
			}
		} 
		if(this.rangeMap != null)
		{
			for(Map.Entry<Long, Range> rangeEntry : this.rangeMap.entrySet())
			{
				if(rangeEntry.getValue().contains(userID))
				{
					return this.userMap.get(rangeEntry.getKey());
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns an empty collection, not null, when nothing was added; inactive actors are included.
	 */
	public Collection<DataFormat> getData(FormatFactory formatter)
    {
        Collection<DataFormat> data = new ArrayList<DataFormat>();

        if (userMap != null)
        {
            for (Map.Entry<Long, WAFUserThreatActor> userEntry : userMap.entrySet())
            {
                data.add(userEntry.getValue().getData(formatter));
            }
        }

        return data;
    }
}
