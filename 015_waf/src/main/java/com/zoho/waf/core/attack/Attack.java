/*
 * Base for a detected attack: an attack category plus the payload string that triggered it, with
 * subclasses naming where the payload was carried. It writes itself to a DataFormat under the TYPE
 * and PAYLOAD keys and can be rebuilt from one.
 */
package com.zoho.waf.core.attack;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

public abstract class Attack implements DataFormattable {

	// Data field names
	private static final String TYPE = "TYPE";
	private static final String PAYLOAD = "PAYLOAD";

	private final AttackMeta meta;
	private final String payload;
	
	protected Attack(AttackMeta meta, String payload) {
		this.meta = meta;
		this.payload = payload;
	}
	
	protected Attack(DataFormat data) {
		// Enum.valueOf is used here, so a TYPE naming no constant throws instead of yielding null.
		this.meta = AttackMeta.valueOf(data.getString(TYPE));
		this.payload = data.getString(PAYLOAD);
	}
	
	public AttackMeta getAttackMeta() {
		return meta;
	}

	public String getPayload() {
		return payload;
	}
	
	public abstract String getPayloadCarrier();
	
	@Override
	public DataFormat getData(FormatFactory formatter) {
		
		DataFormat data = formatter.newInstance();
		data.put(TYPE, getAttackMeta().name());
		data.put(PAYLOAD, getPayload());
		
		return data;
	}
	
}
