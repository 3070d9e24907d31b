/*
 * JSON-backed description of one search data source: a connection id, the report credential as a
 * nested object, and an array of module configurations. Credentials go in as a JSON copy of the
 * credential map and come back rebuilt as a new ZRCredential. Modules are wrapped on read and
 * unwrapped on write, so the JSONObject is the only stored state.
 */
package com.zoho.agent.datasource.elasticsearch;

import com.zoho.agent.datasource.credential.ZRCredential;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElasticDataSource {
    private static final Logger LOGGER = Logger.getLogger(ElasticDataSource.class.getName());

    private JSONObject elasticDataSourceObject = new JSONObject();

    public ElasticDataSource(Long connectionId, ZRCredential zrCredential) {
        try {
            // Failures here are logged, not thrown, leaving a partly filled or empty object.
            elasticDataSourceObject.put("CONNECTIONID", connectionId)
                    .put("ZR_CREDENTIAL", new JSONObject(zrCredential.getMap()));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while while calling ElasticDataSource constructor ::: ", e.getMessage());
        }
    }

    /**
     * Wraps the given object without copying, so later changes show through both.
     */
    public ElasticDataSource(JSONObject elasticDataSourceObject) {
        this.elasticDataSourceObject = elasticDataSourceObject;
    }

    public ElasticDataSource() throws JSONException {
        // The no-argument form only sets DBNAME to DB; it has no connection, credential or
        // modules.
        elasticDataSourceObject.put("DBNAME", "DB");
    }

    public JSONObject getElasticDataSourceObject() {
        return elasticDataSourceObject;
    }

    public List<ElasticModule> getElasticModules() throws JSONException {
        ArrayList<ElasticModule> elasticModules = new ArrayList<>();
        // getJSONArray throws JSONException if no modules were set; each module wraps its element
        // directly.
        JSONArray elasticModuleArray = elasticDataSourceObject.getJSONArray(ElasticConstants.ELASTICMODULES);
        for (int i = 0; i < elasticModuleArray.length(); i++) {
            ElasticModule elasticModule = new ElasticModule(elasticModuleArray.getJSONObject(i));
            elasticModules.add(elasticModule);
        }
        return elasticModules;
    }

    public void setElasticModules(List<ElasticModule> elasticModules) throws JSONException {
        JSONArray elasticModuleArray = new JSONArray();
        elasticModules.stream().map(ElasticModule::getJsonObject).forEach(elasticModuleArray::put);
        elasticDataSourceObject.put(ElasticConstants.ELASTICMODULES, elasticModuleArray);
    }

    public Long getConnectionId() throws Exception {
        return elasticDataSourceObject.getLong("CONNECTIONID");
    }

    public ZRCredential getZRCredential() throws Exception {
        return new ZRCredential(getMap(elasticDataSourceObject.getJSONObject("ZR_CREDENTIAL")));
    }

    /**
     * Any key whose value getString rejects is logged and skipped, so the map may hold fewer
     * entries than the object.
     */
    private Map<String, String> getMap(JSONObject mapObject) {
        Map<String, String> toReturn = new HashMap<>();
        mapObject.keys().forEachRemaining(key -> {
            try {
                toReturn.put(String.valueOf(key), mapObject.getString(String.valueOf(key)));
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error Occurred while getting File Credential ::: ", ex.getMessage());
            }
        });
        return toReturn;
    }
}
