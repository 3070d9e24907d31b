package com.zoho.waf.util.stats;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;

/**
 * A measurement of agent stats: its name, the fields counted for each key and the window they are counted in.
 */
public interface Measurement {

	public String getName();

	public List<String> getFields();

	public Duration getWindowDuration();

	/**
	 * @return the description of the measurement sent with its stats: NAME, FIELD and WINDOW_DURATION (milliseconds)
	 */
	public default JSONObject getMeasurementMetaData() {
		JSONObject metaData = new JSONObject();
		metaData.put("NAME", getName());
		metaData.put("FIELD", getFields());
		metaData.put("WINDOW_DURATION", getWindowDuration().toMillis());
		return metaData;
	}
}
