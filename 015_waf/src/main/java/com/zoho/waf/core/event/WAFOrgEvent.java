/*
 * Serves as the base for all WAF events, holding the name, type, creation time, host IP, score,
 * severity and attack details that every kind shares. An event is either created fresh, stamped
 * with the current time, or rebuilt from a DataFormat or a JSONObject. getData writes the same
 * keys that the DataFormat constructor reads back, and subclasses add their own keys and must
 * supply resolveAttackType.
 */
package com.zoho.waf.core.event;

import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.event.EventConstant.EventField;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import org.json.JSONObject;

/**
 * POJO to handle the WAF event
 * Each event object will have fixed field like event_name, event_type and other optional fields 
 */

public abstract class WAFOrgEvent{
	
	/**
	 * Each constant's index equals its ordinal, which lets stored numbers index values() directly.
	 */
	public enum SEVERITY_TYPE {
		INFORMATIVE(0),
		LOW(1),
		MEDIUM(2),
		HIGH(3),
		CRITICAL(4);
		
		private int index;
		
		SEVERITY_TYPE(int index){
			this.index=index;
		}
		
		public int getIndex() {
			return index;
		}
		
		/**
		 * Scans the five constants in order and returns null for any index outside 0 to 4, such as
		 * 5.
		 */
		public static SEVERITY_TYPE getSeverity(int index) {
			for(SEVERITY_TYPE severity:values()) {
				if(severity.getIndex()==index) {
					return severity;
				}
			}
			return null;
		}
	}
	
	private String name;
	private EVENT_TYPE type;
	
	
	public enum EVENT_TYPE {
		HTTP_REQUEST,
		API_ACCESS,
		API_RESOURCE_ACCESS,
		API_OS_COMMAND_EXECUTION,
		API_CODE_EXECUTION,
		COUNT,
		PHISHING,
		DNS_QUERY,
		FORTI_TRAFFIC,
		SQUID_PROXY,
		ML_DETECTION
	}
	
	/**
	 * A value of -1 means "not set" for both createdTime and score, and getData omits a field that
	 * holds it.
	 */
	private long createdTime=-1;
	private String hostIPAddress;
	private String attack;
	protected String attackPayload;
	protected String attackPayloadCarrier;
	protected boolean attackBlocked;
	private	int score=-1;
	private SEVERITY_TYPE severity;
	
	public WAFOrgEvent(DataFormat representationObject) {
		this.name=representationObject.getString(EventField.NAME.getName());
		this.type=EVENT_TYPE.valueOf(representationObject.getString(EventField.TYPE.getName()));
		this.hostIPAddress=representationObject.getString(EventField.HOST_IP_ADDRESS.getName());
		// The score must be stored as an Integer, because the Object is cast straight to int. A
		// missing key yields -1.
		Object score=representationObject.get(EventField.SCORE.getName());
		this.score=score!=null?(int)score:-1;
		Object severity=representationObject.get(EventField.SEVERITY.getName());
		if(severity!=null) {
			// Severity arrives as an ordinal, either an Integer or a numeric string, matching the
			// ordinal that getData writes; for example, "3" resolves to HIGH. A value outside 0 to
			// 4 throws ArrayIndexOutOfBoundsException.
			this.severity=SEVERITY_TYPE.values()[severity instanceof Integer ? (int)severity : Integer.parseInt((String)severity)];
		}
		// CREATED_TIME must be present and stored as a Long, or the cast and unboxing fail.
		this.createdTime=(Long)representationObject.get(EventField.CREATED_TIME.getName());
		this.attack=representationObject.getString(EventField.ATTACK.getName());
		attackPayload=representationObject.getString(EventField.ATTACK_PAYLOAD.getName());
		attackPayloadCarrier=representationObject.getString(EventField.ATTACK_PAYLOAD_CARRIER.getName());
		this.attackBlocked=WAFCommonUtil.toBoolean(representationObject.get(EventField.ATTACK_BLOCKED.getName()));
	} 
	public WAFOrgEvent(EVENT_TYPE eventType,String name) {
		this.name=name;
		this.type=eventType;
		// Events built this way get the current wall-clock time in milliseconds.
		setCreatedTime();
	}
	
	/**
	 * Reads only the name, type, host IP, score and creation time; severity and the attack fields
	 * keep their defaults. The org.json getters throw JSONException when any of these keys is
	 * missing.
	 */
	public WAFOrgEvent(JSONObject orgEventObj) {
		this.name=orgEventObj.getString(EventField.NAME.getName());
		this.type=EVENT_TYPE.valueOf(orgEventObj.getString(EventField.TYPE.getName()));
		this.hostIPAddress=orgEventObj.getString(EventField.HOST_IP_ADDRESS.getName());
		this.score=orgEventObj.getInt(EventField.SCORE.getName());
		this.createdTime=orgEventObj.getLong(EventField.CREATED_TIME.getName());
	}
	
	public final String getName() {
		return this.name;
	}
	
	public EVENT_TYPE getType() {
		return this.type;
	}
	
	public void setScore(int score) {
		this.score=score;
	}
	
	public int getScore() {
		return this.score;
	}
	
	public void setSeverity(SEVERITY_TYPE severity) {
		this.severity=severity;
	}
	
	public SEVERITY_TYPE getSeverity() {
		return this.severity;
	}

	public long getCreatedTime() {
		return this.createdTime;
	}
	
	public String getHostIPAddress() {
		return this.hostIPAddress;
	}
	
	public void setHostIPAddress(String hostIPAddress) {
		this.hostIPAddress=hostIPAddress;
	}

	public void setCreatedTime() {
		this.createdTime=System.currentTimeMillis();
	}
	
	public String getAttack() {
		return attack;
	}
	
	public void setAttack(String attack) {
		this.attack = attack;
	}


	public void setAttackPayload(String attackPayload) {
		this.attackPayload = attackPayload;
	}

	public String getAttackPayload() {
		return attackPayload;
	}

	public void setAttackPayloadCarrier(String attackPayloadCarrier) {
		this.attackPayloadCarrier = attackPayloadCarrier;
	}

	public String getAttackPayloadCarrier() {
		return attackPayloadCarrier;
	}

	public boolean isAttackBlocked() {
		return attackBlocked;
	}

	public void attack(AttackMeta attackMeta,String attackPayload,String attackPayloadCarrier) {
		this.attack(attackMeta, attackPayload, attackPayloadCarrier, false);
	}
	
	public void blocked(AttackMeta attackMeta,String attackPayload,String attackPayloadCarrier) {
		this.attack(attackMeta, attackPayload, attackPayloadCarrier, true);
	}

	/**
	 * Records the attack as attackMeta.name() together with its payload and carrier, replacing any
	 * earlier attack on this event. The two shorter forms fix attackBlocked to false (attack) or
	 * true (blocked).
	 */
	public void attack(AttackMeta attackMeta,String attackPayload,String attackPayloadCarrier,boolean attackBlocked) {
		this.attack = attackMeta.name();
		this.attackPayload=attackPayload;
		this.attackPayloadCarrier=attackPayloadCarrier;
		this.attackBlocked=attackBlocked;
	}
	
	public abstract void resolveAttackType();
	
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data=formatter.newInstance();
		data.put(EventField.NAME.getName(), getName());
		data.put(EventField.TYPE.getName(), getType().name());
		// CREATED_TIME, SCORE, SEVERITY and the attack fields are written only when set, whereas
		// HOST_IP_ADDRESS is put even when it is null.
		if (getCreatedTime() != -1) {
			data.put(EventField.CREATED_TIME.getName(), getCreatedTime());
		}
		data.put(EventField.HOST_IP_ADDRESS.getName(), hostIPAddress);
		if(getScore() != -1) {
			data.put(EventField.SCORE.getName(), getScore());
		}
		if(getSeverity()!=null) {
			data.put(EventField.SEVERITY.getName(), getSeverity().ordinal());
		}
		if(attack!=null) {
			data.put(EventField.ATTACK.getName(), attack);
			// ATTACK_BLOCKED is written only together with ATTACK, so an event with no attack
			// carries no blocked flag.
			data.put(EventField.ATTACK_BLOCKED.getName(), isAttackBlocked());
		}
		if(getAttackPayload() != null) {
			data.put(EventField.ATTACK_PAYLOAD.getName(), getAttackPayload());
		}
		if(getAttackPayloadCarrier() != null) {
			data.put(EventField.ATTACK_PAYLOAD_CARRIER.getName(), getAttackPayloadCarrier());
		}
		return data;
	}

}
