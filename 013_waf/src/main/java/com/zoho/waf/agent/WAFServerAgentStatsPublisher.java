package com.zoho.waf.agent;

import com.zoho.waf.agent.call.WAFAgentServerPostCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallErrorCode;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.stats.WAFAgentStats;
import com.zoho.waf.util.constant.CommonConstant;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.stats.IntWrapper;
import com.zoho.waf.util.stats.Measurement;
import com.zoho.waf.util.stats.StatsAccumulator;
import com.zoho.waf.util.stats.StatsKeyBase;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Publishes agent stats to server.
 */
public class WAFServerAgentStatsPublisher extends WAFAgentServerPostCall {

    private static final Logger LOGGER = Logger.getLogger(WAFServerAgentStatsPublisher.class.getName());

    private final WAFAgentStats agentStats;

    public WAFServerAgentStatsPublisher(WAFAgentProxy agentProxy, WAFAgentStats agentStats) {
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

    /* 
     * Converts the stats to json array and writes it.
     */
    @Override
    protected void writeBody(OutputStream os) throws IOException, GeneralException {
        // The writer encodes with STD_CHARSET over the caller's stream. It is flushed but never
        // closed, leaving the stream to the caller.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(os, CommonConstant.STD_CHARSET);

        // Publish stats to WAF server
        JSONWriter jsonWriter = new JSONWriter(outputStreamWriter);
        jsonWriter.array();
        Collection<StatsAccumulator> accumlatedStats = agentStats.getStatsAccumulators();
        for(StatsAccumulator statsAccumulator : accumlatedStats) {

            // Convert to json
            writeStatsAccumulator(jsonWriter, statsAccumulator);
        }
        jsonWriter.endArray();
        // Without this flush, JSON still buffered in the writer would not reach the stream.
        outputStreamWriter.flush();
    }

    /* 
     * Writes the measurement metadata and its stats values of the accumulator to the JSONWriter object.
     */
    private void writeStatsAccumulator(JSONWriter jsonWriter, StatsAccumulator statsAccumulator) throws IOException, GeneralException {
        ConcurrentMap<StatsKeyBase, IntWrapper[]> map = statsAccumulator.getAsMap();

        jsonWriter.object();

        // Write the measurement metadata
        Measurement measurement = statsAccumulator.getMeasurement();
        jsonWriter.key("MEASUREMENT").value(measurement.getMeasurementMetaData());

        // Write the stats value for the measurement
        jsonWriter.key("VALUE");
        int totalPublishedCount = writeStatsMeasurement(jsonWriter, map);
        if(totalPublishedCount > 0){
            LOGGER.log(Level.FINE, "Agent Stats Publish Metric :: Measurement Name: {0}, Total Published Count: {1}", new Object[]{measurement.getName(), totalPublishedCount});
        }
        jsonWriter.endObject();
    }

    /*
     * Converts each entry in stats measurement map to required format for publish and writes it to the JSONWriter object.
     */
    private int writeStatsMeasurement(JSONWriter jsonWriter, ConcurrentMap<StatsKeyBase, IntWrapper[]> statsValue) throws IOException, WAFAgentServerCallException {
        // Format of json
        // [{"MEASUREMENT":..., "VALUE":[{"KEY":...,"STATS":[...]},...]},...]
        int totalPublishedCount = 0;
        // Writes an empty array and returns 0 when no window has completed yet.
        jsonWriter.array();
        Iterator<Map.Entry<StatsKeyBase, IntWrapper[]>> iterator = statsValue.entrySet().iterator();
        try {
            while (iterator.hasNext()) {

                // Write the measurement key
                Map.Entry<StatsKeyBase, IntWrapper[]> entry = iterator.next();
                StatsKeyBase key = entry.getKey();
                // if state is yet to complete then don't send to server
                if(key.startTimestamp + key.getMeasurement().getWindowDuration().toMillis() > System.currentTimeMillis()) {
                    continue;
                }
                jsonWriter.object();
                jsonWriter.key("KEY").value(key.toJson());
                
                // Write the stats measured value for the key
                List<Integer> value = getValue(entry.getValue());
                jsonWriter.key("STATS").value(new JSONArray(value));
                jsonWriter.endObject();
                // Each entry is removed as soon as it is written to the body, before the server
                // responds, so a completed window is serialized only once.
                iterator.remove();
                // the adding first value since it is always count
                totalPublishedCount += value.get(0);
            }
        } catch (JSONException | IllegalArgumentException | IllegalAccessException ex) {
            // Entries already written before the failure have been removed from the map.
            LOGGER.log(Level.SEVERE, "Exeption occured when writing agent stats in agent server call");
            throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.BODY_PARAM_INIT_FAILED, ex);
        }
        jsonWriter.endArray();
        return totalPublishedCount;
    }

    /*
     * Converts the values of measurement map as per the number of measurements and returns it as a list.
     */
    private List<Integer> getValue(IntWrapper[] valueWrappers) {
        // One value per wrapper in index order. The caller treats index 0 as the count.
        List<Integer> value = new ArrayList<>(valueWrappers.length);
        for(int i = 0; i < valueWrappers.length; i++) {
            value.add(i, valueWrappers[i].get());
        }
        return value;
    }

    /**
     * Headers and query params must be set before doCall, because they are part of the request it
     * sends.
     */
    public void send() throws IOException, WAFAgentServerCallException, WAFAgentException {
        initHeaders();
        initParams();
        doCall();
    }
}
