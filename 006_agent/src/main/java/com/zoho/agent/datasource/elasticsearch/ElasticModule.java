/*
 * Read-only view over one module's JSON configuration: table names, root index, endpoint URL,
 * query type, optional URL parameters, request payload, authentication and import options. Most
 * getters catch JSONException, log it and return null, or -1 for the query type, so callers must
 * treat those values as missing rather than expect an exception. Request parts are built on
 * demand: the additional parameters are parsed with Gson into ZWebURLParameter objects, the
 * payload string into a ZWebPayload, and the authentication block into a basic-auth object.
 * getImportParams and getImportParamsForEachTable apply the same key mapping, one to the module
 * object, the other to a per-table object.
 */
package com.zoho.agent.datasource.elasticsearch;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zoho.web.authentication.ZWebAuthentication;
import com.zoho.web.authentication.ZWebBasicAuth;
import com.zoho.web.parameter.ZWebPayload;
import com.zoho.web.parameter.ZWebURLParameter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ElasticModule.java<br>
 *
 *     Holds the configuration file details as JSONObject<br>
 *
 */

public class ElasticModule {

    private static final Logger LOGGER = Logger.getLogger(ElasticModule.class.getName());

    /**
     * Shared with ElasticDataSource, which collects it back through getJsonObject when modules are
     * saved.
     */
    private final JSONObject elasticSearchDataSourceObject;

    public ElasticModule(JSONObject elasticSearchDataSourceObject) {
        this.elasticSearchDataSourceObject = elasticSearchDataSourceObject;
    }

    /**
     * Returns JSONObject
     */
    JSONObject getJsonObject() {
        return elasticSearchDataSourceObject;
    }

    /**
     * Returns the filePath
     */

    public String getFilepath() {
        // Fixed relative directory; it does not depend on the configuration.
        return "./files/";
    }

    /**
     * Returns tableName as String
     */

    public String getOnPremTblName() {
        try {
            // A missing key makes getString throw, which is logged and turned into null.
            return elasticSearchDataSourceObject.getString("ONPREMISETBNAME");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting ONPREMISETBNAME ::: ", e.getMessage());
            return null;
        }
    }

    /**
     * Returns Child table: String
     */

    public String getChildTblName() {
        try {
            return elasticSearchDataSourceObject.getString("CHILDTABLE");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting CHILDTABLE ::: ", e.getMessage());
            return null;
        }
    }

    /**
     * Returns rootIndex as String <br>
     * Returns null, if the ROOTINDEX is not present <br>
     *
     */

    public String getRootIndex() {
        try {
            // Checking has first keeps an absent root index from being logged as an error.
            if (!elasticSearchDataSourceObject.has("ROOTINDEX")) return null;
            return elasticSearchDataSourceObject.getString("ROOTINDEX");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting ROOTINDEX ::: ", e.getMessage());
            return null;
        }
    }

    /**
     * Returns tableName in Reports
     */

    public String getTableNameInReports() {
        try {
            return elasticSearchDataSourceObject.getString("REPORTSTABLENAME");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting REPORTSTABLENAME ::: ", e.getMessage());
            return null;
        }
    }

    /**
     * Returns ElasticSearch URL
     */

    public String getElasticURL() {
        try {
            return elasticSearchDataSourceObject.getString("URL");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Error while getting ElasticSearch URL", e.getMessage());
            return null;
        }
    }

    /**
     * Returns the query type
     */

    public int getQueryType() {
        try {
            // Callers see -1 when QUERYTYPE is missing or not an integer.
            return elasticSearchDataSourceObject.getInt("QUERYTYPE");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting Query Type ::: ", e.getMessage());
            return -1;
        }
    }

    /**
     * Returns ArrayList<Object[]> if the list of parameters is present <br>
     * Returns null if the list of parameters is not present <br>
     */
    private ArrayList<Object[]> getAdditionalParams() {
        try {
            // An absent key returns null, while an empty string falls through to an empty list.
            if (!elasticSearchDataSourceObject.has("ADDITIONALPARAMS")) return null;
            String urlParams = elasticSearchDataSourceObject.getString("ADDITIONALPARAMS");
            List<Object[]> paramsList = new ArrayList<>();
            if (urlParams != null && !urlParams.isEmpty()) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic list type at runtime, so Gson
                // builds a list in which each inner JSON array becomes one Object[].
                Type listType = new TypeToken<ArrayList<Object[]>>() {
                }.getType();
                paramsList = gson.fromJson(urlParams, listType);
            }
            // The cast holds because both the empty default and Gson's result for the requested
            // ArrayList type are ArrayLists.
            return (ArrayList<Object[]>) paramsList;
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting AdditionalParams ::: ", e.getMessage());
            return null;
        }
    }

    /**
     * Returns ZWebURLParameter[] Object <br>
     * Returns null if the parameter is not present <br>
     */
    public ZWebURLParameter[] getParameters(String method) {
        try {
            ArrayList<Object[]> additionalParams = this.getAdditionalParams();
            // Both a missing key and an empty list give null rather than an empty array.
            if (additionalParams == null || additionalParams.isEmpty()) {
                return null;
            } else {
                // The request method is forwarded unchanged to the helper that builds the
                // parameter array.
                ZWebURLParameter[] params = ZWebURLParameter.getURLParamListAsObjectArray(additionalParams, method);
                return params;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while getting URL Parameters ::: ", e.getMessage());
            return null;
        }
    }

    /**
     * Returns Payload Details <br>
     * Returns null if the payload details is not present <br>
     */

    private String getPayloadDetails() {
        try {
            if (!elasticSearchDataSourceObject.has("PAYLOAD")) return null;
            return elasticSearchDataSourceObject.getString("PAYLOAD");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting Payload ::: ", e.getMessage());
            return null;
        }
    }

    /**
     * Returns JSONArray of table names <br>
     * Returns null if the tableDetails is not present <br>
     */
    public JSONArray getTableDetailsForElasticSearch() {
        try {
            if (!elasticSearchDataSourceObject.has("TABLEDETAILS")) return null;
            // Unlike the string getters, a present but non-array value is also caught by the broad
            // catch and returned as null.
            return elasticSearchDataSourceObject.getJSONArray("TABLEDETAILS");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting table details ::: ", e.getMessage());
            return null;
        }
    }

    /**
     * Return payload object <br>
     * Returns null if the payload details is not present <br>
     */
    public ZWebPayload getPayloadObject() {
        try {
            String payloadDetails = this.getPayloadDetails();
            if (payloadDetails == null || payloadDetails.isEmpty()) {
                return null;
            }
            // PAYLOAD is itself a JSON string holding TYPE and VALUE; e.g. {"TYPE":1,"VALUE":"x"}
            // becomes a payload of type 1 with body x.
            JSONObject payloadJson = new JSONObject(payloadDetails);
            return new ZWebPayload(payloadJson.getInt("TYPE"), payloadJson.getString("VALUE"));
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while Constructing Payload Object ::: ", e.getMessage());
            return null;
        }

    }

    /**
     * Returns authenticated Object
     * <br>
     * Returns null if the authentication details are not present <br>
     */
    public ZWebAuthentication getAuthenticationObject() {
        try {
            // AUTHTYPE is required: when it is missing, getInt throws and the method logs and
            // returns null.
            int authType = elasticSearchDataSourceObject.getInt("AUTHTYPE");
            // Type 0 or an absent AUTHENTICATION block means no credentials are attached.
            if (authType == 0 || !elasticSearchDataSourceObject.has("AUTHENTICATION")) {
                return null;
            }
            // The endpoint URL and the method GET are built into the basic-auth object.
            String url = elasticSearchDataSourceObject.getString("URL");
            JSONObject authentication = elasticSearchDataSourceObject.getJSONObject("AUTHENTICATION");
            ZWebAuthentication auth = null;
            // Authentication Types: 0 - None, 1 - Basic Auth
            if (authType == 1) {
                ZWebBasicAuth zWebBasicAuth = null;
                // getString throws JSONException for a missing USERNAME or PASSWORD, so the method
                // then logs and returns null.
                if (authentication.getString("USERNAME") != null && authentication.getString("PASSWORD") != null) {
                    zWebBasicAuth = new ZWebBasicAuth(url, "GET", authentication.getString("USERNAME"), authentication.getString("PASSWORD"));
                }
                Objects.requireNonNull(zWebBasicAuth).setWWWAuthenticate("Basic");
                auth = zWebBasicAuth;
            }
            // Any AUTHTYPE other than 0 or 1 reaches here with auth still null.
            return auth;
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting Authentication ::: ", e.getMessage());
            return null;
        }
    }

    /**
     * Builds the import options: every key carrying the import-option prefix is copied, then
     * MATCHINGCOLS, CANADDNEWCOLUMN and FIRSTROWISFIELDS are added under their prefixed names, and
     * the thousand separator is adjusted last.
     */
    public Map<String, String> getImportParams() {
        Map<String, String> importParams = new HashMap<>();
        Iterator<String> it = elasticSearchDataSourceObject.keys();
        try {
            while (it.hasNext()) {
                String key = it.next();
                String value = elasticSearchDataSourceObject.optString(key);
                if (value != null) {
                    // Prefixed keys are copied as strings, e.g. a numeric ZOHO_THOUSAND_SEP of 2
                    // becomes "2" before the adjustment below.
                    if (key.startsWith("ZOHO_")) {
                        importParams.put(key, value);
                    }
                }
            }

            // An empty MATCHINGCOLS is skipped, so no blank matching-column option is added.
            if (elasticSearchDataSourceObject.has("MATCHINGCOLS") && elasticSearchDataSourceObject.get("MATCHINGCOLS") != null && !"".equals(elasticSearchDataSourceObject.get("MATCHINGCOLS"))) {
                importParams.put("ZOHO_MATCHING_COLUMNS", elasticSearchDataSourceObject.getString("MATCHINGCOLS"));
            }
            if (elasticSearchDataSourceObject.has("CANADDNEWCOLUMN") && elasticSearchDataSourceObject.get("CANADDNEWCOLUMN") != null) {
                importParams.put("ZOHO_LOCAL_CANADDNEWCOLUMN", elasticSearchDataSourceObject.getString("CANADDNEWCOLUMN"));
            }
            if (elasticSearchDataSourceObject.has("FIRSTROWISFIELDS") && elasticSearchDataSourceObject.get("FIRSTROWISFIELDS") != null) {
                importParams.put("ZOHO_LOCAL_FIRSTROWISFIELDS", elasticSearchDataSourceObject.getString("FIRSTROWISFIELDS"));
            }
            if (this.elasticSearchDataSourceObject.has("ZOHO_THOUSAND_SEP") && this.elasticSearchDataSourceObject.get("ZOHO_THOUSAND_SEP") != null) {
                // The stored separator code is shifted down by one: 0 removes the option the loop
                // copied, and e.g. 3 becomes "2".
                if (this.elasticSearchDataSourceObject.getInt("ZOHO_THOUSAND_SEP") == 0) {
                    importParams.remove("ZOHO_THOUSAND_SEP");
                } else {
                    importParams.put("ZOHO_THOUSAND_SEP", String.valueOf(this.elasticSearchDataSourceObject.getInt("ZOHO_THOUSAND_SEP") - 1));
                }
            }

            // Returns null, not a partial map, when any JSON read throws, such as a non-numeric
            // thousand separator.
            return importParams;
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting ImportParams ::: ", e.getMessage());
            return null;
        }
    }

    /**
     * Same mapping as getImportParams, but read from the given per-table object instead of the
     * module configuration; changing one mapping means editing both.
     */
    public Map<String, String> getImportParamsForEachTable(JSONObject tableDetails) {
        Map<String, String> importParams = new HashMap<>();
        Iterator<String> it = tableDetails.keys();
        try {
            while (it.hasNext()) {
                String key = it.next();
                String value = tableDetails.optString(key);
                if (value != null) {
                    if (key.startsWith("ZOHO_")) {
                        importParams.put(key, value);
                    }
                }
            }

            if (tableDetails.has("MATCHINGCOLS") && tableDetails.get("MATCHINGCOLS") != null && !"".equals(tableDetails.get("MATCHINGCOLS"))) {
                importParams.put("ZOHO_MATCHING_COLUMNS", tableDetails.getString("MATCHINGCOLS"));
            }
            if (tableDetails.has("CANADDNEWCOLUMN") && tableDetails.get("CANADDNEWCOLUMN") != null) {
                importParams.put("ZOHO_LOCAL_CANADDNEWCOLUMN", tableDetails.getString("CANADDNEWCOLUMN"));
            }
            if (tableDetails.has("FIRSTROWISFIELDS") && tableDetails.get("FIRSTROWISFIELDS") != null) {
                importParams.put("ZOHO_LOCAL_FIRSTROWISFIELDS", tableDetails.getString("FIRSTROWISFIELDS"));
            }
            if (tableDetails.has("ZOHO_THOUSAND_SEP") && tableDetails.get("ZOHO_THOUSAND_SEP") != null) {
                // Example: a table value of 1 yields "0", while 0 drops the option entirely.
                if (tableDetails.getInt("ZOHO_THOUSAND_SEP") == 0) {
                    importParams.remove("ZOHO_THOUSAND_SEP");
                } else {
                    importParams.put("ZOHO_THOUSAND_SEP", String.valueOf(tableDetails.getInt("ZOHO_THOUSAND_SEP") - 1));
                }
            }

            return importParams;
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "JSON Error Occurred while getting ImportParams ::: ", e.getMessage());
            return null;
        }
    }
}
