/*
 * Publishes accumulated agent statistics to the WAF server as a POST to /waf/agent/stats, using
 * the request machinery of WAFAgentServerPostCall. send sets the JSON content type and the portal,
 * app and agent IP query parameters before doCall. writeBody streams the body with Jackson as an
 * array holding one object per StatsAccumulator, each with its MEASUREMENT and a VALUE list of KEY
 * and STATS pairs. Only time windows that have closed are written, and each written entry is
 * removed from the accumulator's map, so later calls skip it while open windows wait for a later
 * publish.
 */
package com.zoho.waf.agent;

import com.fasterxml.jackson.core.JsonGenerator;
import com.zoho.waf.agent.call.WAFAgentServerPostCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.stats.WAFAgentStats;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.json.JacksonLibrary;
import com.zoho.waf.util.stats.IntWrapper;
import com.zoho.waf.util.stats.Measurement;
import com.zoho.waf.util.stats.StatsAccumulator;
import com.zoho.waf.util.stats.StatsKeyBase;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFServerAgentStatsPulisher extends WAFAgentServerPostCall {
	private static final Logger LOGGER = Logger.getLogger(WAFServerAgentStatsPulisher.class.getName());
	
	private WAFAgentStats agentStats;
	
	public WAFServerAgentStatsPulisher(WAFAgentProxy agentProxy, WAFAgentStats agentStats) {
		super(agentProxy, "/waf/agent/stats");
		this.agentStats = agentStats;
	}
	
	private void initHeaders() {
		addJsonRequestContentTypeHeader();
	}
	
	private void initParams() {
		addPortalIdToQueryParam();
		addAppIdToQueryParam();
		addQueryParam("agentIP", getAgentProxy().getWAFAgent().getIp());
	}

	@Override
	protected void writeBody(OutputStream os) throws IOException, GeneralException {
    
		// The generator writes directly to the request stream. The flush at the end pushes
		// buffered JSON out before the method returns.
		JsonGenerator jsonGenerator = JacksonLibrary.MAPPER.getFactory().createGenerator(os);

		jsonGenerator.writeStartArray();

		Collection<StatsAccumulator> accumlatedStats = agentStats.getStatsAccumulators();
		for (StatsAccumulator statsAccumulator : accumlatedStats) {
			writeStatsAccumlator(jsonGenerator, statsAccumulator);
		}

		jsonGenerator.writeEndArray();

		jsonGenerator.flush();

	}
	private void writeStatsAccumlator(JsonGenerator jsonGenerator, StatsAccumulator statsAccumulator) throws IOException {
		ConcurrentMap<StatsKeyBase, IntWrapper[]> map = statsAccumulator.getAsMap();

		jsonGenerator.writeStartObject();

		Measurement measurement = statsAccumulator.getMeasurement();
		jsonGenerator.writePOJOField("MEASUREMENT", measurement);

		jsonGenerator.writeFieldName("VALUE");

		// The count is used only for the FINE log line, which is skipped when nothing was
		// published.
		int totalPublishedCount = writeStatsMeasurement(jsonGenerator, map);
		if (totalPublishedCount > 0) {
			LOGGER.log(Level.FINE, "Agent Stats Publish Metric :: Measurement Name: {0}, Total Published Count: {1}", new Object[] {measurement.getName(), totalPublishedCount});
		}
		jsonGenerator.writeEndObject();

	}

	private int writeStatsMeasurement(JsonGenerator jsonGenerator, ConcurrentMap<StatsKeyBase, IntWrapper[]> statsValue) throws IOException {

		int totalPublishedCount = 0;
		
		jsonGenerator.writeStartArray();

		Iterator<Map.Entry<StatsKeyBase, IntWrapper[]>> iterator = statsValue.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<StatsKeyBase, IntWrapper[]> entry = iterator.next();

			StatsKeyBase key = entry.getKey();
			// only windows that have already closed are published and removed
			if (key.startTimestamp + key.getMeasurement().getWindowDuration().toMillis() > System.currentTimeMillis()) {
				// Example: a key starting at 10,000 ms with a 60 s window is skipped until the
				// clock reaches 70,000 ms.
				continue;
			}

			jsonGenerator.writeStartObject();

			jsonGenerator.writePOJOField("KEY", key);
			IntWrapper[] value = entry.getValue();

			List<Integer> valueList = getValue(value);

			jsonGenerator.writePOJOField("STATS", valueList);

			jsonGenerator.writeEndObject();

			// Removal goes through the iterator after the entry has been written, which a
			// ConcurrentMap's iterator supports during iteration.
			iterator.remove();

			// Only the first counter of each entry counts toward the total; for example, stats
			// [12, 3] add 12.
			totalPublishedCount += valueList.get(0);
		}

		jsonGenerator.writeEndArray();
		
		return totalPublishedCount;

	}

	private List<Integer> getValue(IntWrapper[] valueWrappers) {
		// Copies the current value of each wrapper in index order, giving a plain list that
		// Jackson writes as a JSON array of numbers.
		List<Integer> value = new ArrayList<>(valueWrappers.length);
		for (int i = 0; i < valueWrappers.length; i++) {
			value.add(i, valueWrappers[i].get());
		}
		return value;
	}
	
	/**
	 * Headers and parameters are set before doCall so that they go out with the request.
	 */
	public void send() throws IOException, WAFAgentServerCallException, WAFAgentException {
		initHeaders();
		initParams();
		doCall();
	}
}
