package com.zoho.waf.util.stats;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.zoho.waf.util.ConverterUtil;

/**
 * Key of a stats bucket: the start of the measurement window the stat falls in, and the tag fields (the public
 * fields of the subclass), equal by value through the subclass's equal and hash. Written as JSON with the field names in lower underscore case.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class StatsKeyBase {

	@JsonProperty
	public final long startTimestamp;

	protected StatsKeyBase() {
		this(System.currentTimeMillis());
	}

	/**
	 * @param time time of the stat; the key starts at the start of the measurement window holding it
	 */
	protected StatsKeyBase(long time) {
		long window = getMeasurement().getWindowDuration().toMillis();
		this.startTimestamp = time - (time % window);
	}

	@JsonIgnore
	public abstract Measurement getMeasurement();

	public abstract int hash();

	public abstract boolean equal(Object o);

	@Override
	public final int hashCode() {
		return hash();
	}

	@Override
	public final boolean equals(Object o) {
		return equal(o);
	}

	/**
	 * @return the tag fields of the key and its start_timestamp
	 */
	public JSONObject toJson() throws IllegalAccessException {
		JSONObject json = new JSONObject();
		json.put(ConverterUtil.LOWER_CAMEL_TO_LOWER_UNDERSCORE.convert("startTimestamp"), startTimestamp);
		for (Field field : getClass().getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && Modifier.isPublic(field.getModifiers())) {
				json.put(ConverterUtil.LOWER_CAMEL_TO_LOWER_UNDERSCORE.convert(field.getName()), JSONObject.wrap(field.get(this)));
			}
		}
		return json;
	}
}
