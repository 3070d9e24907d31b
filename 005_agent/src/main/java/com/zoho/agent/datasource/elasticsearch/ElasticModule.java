/*
 * Reads the settings of one Elasticsearch import from a single JSON object held for the life of
 * the instance and turns them into the pieces a request needs: URL, URL parameters, payload, basic
 * authentication and import parameters. Every getter reads the same object on each call and caches
 * nothing. Failures are logged and returned as null, or -1 for the query type, rather than thrown,
 * so callers must check each result. The URL-parameter and payload getters feed the connection
 * builder, which chooses GET or POST from whether a payload is present.
 */
package com.zoho.agent.datasource.elasticsearch;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.web.authentication.ZWebAuthentication;
import com.zoho.web.authentication.ZWebBasicAuth;
import com.zoho.web.parameter.ZWebPayload;
import com.zoho.web.parameter.ZWebURLParameter;

import java.io.File;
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

public class ElasticModule
{
	private static final Logger LOGGER = Logger.getLogger(ElasticModule.class.getName());
   /**
    * Shared source for every getter; it is held by reference and never replaced, so changes made
    * to it by other code are seen by later calls.
    */
   private final JSONObject elasticSearchDataSourceObject;
   public ElasticModule(JSONObject elasticSearchDataSourceObject)
   {
       this.elasticSearchDataSourceObject = elasticSearchDataSourceObject;
   }
   /**
    * Package-private access to the same object, not a copy.
    */
   JSONObject getJsonObject()
   {
       return this.elasticSearchDataSourceObject;
   }
   public String getFilepath()
   {
	   // Always ends with the platform separator, so callers can append a file name directly.
	   return AgentConstants.DATA_FOLDER_PATH + File.separator;
   }
   public String getOnPremTblName()
   {
       try
       {
           return this.elasticSearchDataSourceObject.getString("ONPREMISETBNAME");
       }
       catch(JSONException e)
       {
           LOGGER.log(Level.SEVERE,"JSON Error Occurred while getting ONPREMISETBNAME ::: ",e.getMessage());
           return null;
       }
   }
   public String getChildTblName()
   {
       try
       {
           return this.elasticSearchDataSourceObject.getString("CHILDTABLE");
       }
       catch(JSONException e)
       {
           LOGGER.log(Level.SEVERE,"JSON Error Occurred while getting CHILDTABLE ::: ",e.getMessage());
           return null;
       }
   }
   public String getRootIndex()
   {
       try
       {
           // A missing ROOTINDEX key is a normal case and returns null without logging; other
           // getters such as getOnPremTblName log a missing key as an error.
           if (!this.elasticSearchDataSourceObject.has("ROOTINDEX"))
           {
               return null;
           }
           return this.elasticSearchDataSourceObject.getString("ROOTINDEX");
       }
       catch(JSONException e)
       {
           LOGGER.log(Level.SEVERE,"JSON Error Occurred while getting ROOTINDEX ::: ",e.getMessage());
           return null;
       }
   }
   public String getTableNameInReports()
   {
       try
       {
           return this.elasticSearchDataSourceObject.getString("REPORTSTABLENAME");
       }
       catch(JSONException e)
       {
           LOGGER.log(Level.SEVERE,"JSON Error Occurred while getting REPORTSTABLENAME ::: ",e.getMessage());
           return null;
       }
   }
   
   public String getElasticURL()
   {
		try
        {
			return this.elasticSearchDataSourceObject.getString("URL");
        } 
		catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE,"Error while getting ElasticSearch URL",e.getMessage());
			return null;
		}
   }
   
   public int getQueryType()
   {
	   try
       {
           // Returns -1 when QUERYTYPE is absent or not an integer, so -1 must not be used as a
           // real query type.
           return this.elasticSearchDataSourceObject.getInt("QUERYTYPE");
       }
       catch(JSONException e)
       {
           LOGGER.log(Level.SEVERE,"JSON Error Occurred while getting Query Type ::: ",e.getMessage());
           return -1;
       }
   }
   
   /**
    * ADDITIONALPARAMS is stored as JSON text holding an array of arrays, which Gson turns into a
    * list of Object arrays. An empty string yields an empty list, which getParameters then treats
    * like a missing key. Gson parse errors are not JSONException, so they pass through to the
    * caller.
    */
   private ArrayList<Object[]> getAdditionalParams()
   {
       try
       {
           if (!this.elasticSearchDataSourceObject.has("ADDITIONALPARAMS"))
           {
               return null;
           }
		   String urlParams = this.elasticSearchDataSourceObject.getString("ADDITIONALPARAMS");
		   List<Object[]> paramsList =  new ArrayList<Object[]>();
		   if (urlParams != null && !urlParams.isEmpty()) {
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<Object[]>>() {}.getType();
				paramsList = gson.fromJson(urlParams, type);
		   } 
           return (ArrayList<Object[]>) paramsList;
       }
       catch(JSONException e)
       {
           LOGGER.log(Level.SEVERE,"JSON Error Occurred while getting AdditionalParams ::: ",e.getMessage());
           return null;
       }
   }
   
   /**
    * The HTTP method name is passed through so the parameters can be built for GET or POST. The
    * broad catch also covers Gson parse failures thrown from getAdditionalParams.
    */
   public ZWebURLParameter[] getParameters(String method)
   {
       try
       {
           ArrayList<Object[]> additionalParams = this.getAdditionalParams();
           if (additionalParams == null || additionalParams.isEmpty())
           {
               return null;
           }
           return ZWebURLParameter.getURLParamListAsObjectArray(additionalParams,method);
       }
       catch(Exception e)
       {
           LOGGER.log(Level.SEVERE,"Error Occurred while getting URL Parameters ::: ",e.getMessage());
           return null;
       }
   }
   
   private String getPayloadDetails()
   {
       try
       {
           if (!this.elasticSearchDataSourceObject.has("PAYLOAD"))
           {
               return null;
           }
           return this.elasticSearchDataSourceObject.getString("PAYLOAD");
       }
       catch(JSONException e)
       {
           LOGGER.log(Level.SEVERE,"JSON Error Occurred while getting Payload ::: ",e.getMessage());
           return null;
       }
   }
   
   public JSONArray getTableDetailsForElasticSearch() {
		try {
			// Any failure, including TABLEDETAILS not being an array, returns null, so null does
			// not tell a missing key apart from a malformed one.
			if (!this.elasticSearchDataSourceObject.has("TABLEDETAILS")) {

				return null;
			}
			return this.elasticSearchDataSourceObject.getJSONArray("TABLEDETAILS");
		}
		catch(Exception e) 
		{
			LOGGER.log(Level.SEVERE,"JSON Error Occurred while getting table details ::: ",e.getMessage());
			return null;
		}
	}
   
   /**
    * PAYLOAD is a JSON string, not a nested object, and must hold an integer TYPE and a string
    * VALUE. A null result here makes the connection builders fall back to GET.
    */
   public ZWebPayload getPayloadObject()
   {
       try
       {
           String payloadDetails = this.getPayloadDetails();
           if (payloadDetails == null || payloadDetails.isEmpty())
           {
               return null;
           }
           JSONObject payloadJson = new JSONObject(payloadDetails);
           return new ZWebPayload(payloadJson.getInt("TYPE"),payloadJson.getString("VALUE"));
       }
       catch(JSONException e)
       {
           LOGGER.log(Level.SEVERE,"JSON Error Occurred while Constructing Payload Object ::: ",e.getMessage());
           return null;
       }
   }
   
   public ZWebAuthentication getAuthenticationObject()
   {
       try
       {
           // AUTHTYPE is required; if it is missing, getInt throws and the method returns null,
           // the same as when there is no authentication.
           int authType = this.elasticSearchDataSourceObject.getInt("AUTHTYPE");
           if (authType == 0 || !this.elasticSearchDataSourceObject.has("AUTHENTICATION"))
           {
               return null;
           }
           final String url = this.elasticSearchDataSourceObject.getString("URL");
           final JSONObject authentication = this.elasticSearchDataSourceObject.getJSONObject("AUTHENTICATION");
           ZWebBasicAuth auth = null;
           // auth type 1 is basic authentication
           if (authType == 1)
           {
               // The basic-auth object is always built with "GET", whatever method the request
               // itself later uses.
               auth = ((authentication.getString("USERNAME") == null || authentication.getString("PASSWORD") == null) ? null : new ZWebBasicAuth(url, "GET", authentication.getString("USERNAME"), authentication.getString("PASSWORD")));
               Objects.requireNonNull(auth).setWWWAuthenticate("Basic");
           }
           // Any AUTHTYPE other than 0 or 1 also ends here with null.
           return auth;
       }
       catch(JSONException e)
       {
           LOGGER.log(Level.SEVERE,"JSON Error Occurred while getting Authentication ::: ",e.getMessage());
           return null;
       }
   }
   
   public Map<String, String> getImportParams() {
	    Map<String, String> importParams = new HashMap<>();
	    // First copies every key with the ZOHO_ prefix as a string, then maps the non-prefixed
	    // MATCHINGCOLS, CANADDNEWCOLUMN and FIRSTROWISFIELDS keys onto their import names,
	    // overwriting any value copied by the loop.
	    Iterator<String> it = elasticSearchDataSourceObject.keys();
	    try {
	      while (it.hasNext()) {
	        String key = it.next();
	        String value = elasticSearchDataSourceObject.optString(key);
	        if (value != null && key.startsWith("ZOHO_")) {
	          importParams.put(key, value);
	        }
	      }
	      // An empty MATCHINGCOLS string is skipped, so no empty matching-columns parameter is
	      // sent.
	      if (elasticSearchDataSourceObject.has("MATCHINGCOLS") && elasticSearchDataSourceObject.get("MATCHINGCOLS") != null
	          && !"".equals(elasticSearchDataSourceObject.get("MATCHINGCOLS"))) {
	        importParams.put("ZOHO_MATCHING_COLUMNS", elasticSearchDataSourceObject.getString("MATCHINGCOLS"));
	      }
	      if (elasticSearchDataSourceObject.has("CANADDNEWCOLUMN") && elasticSearchDataSourceObject.get("CANADDNEWCOLUMN") != null) {
	        importParams.put("ZOHO_LOCAL_CANADDNEWCOLUMN", elasticSearchDataSourceObject.getString("CANADDNEWCOLUMN"));
	      }
	      if (elasticSearchDataSourceObject.has("FIRSTROWISFIELDS") && elasticSearchDataSourceObject.get("FIRSTROWISFIELDS") != null) {
	        importParams.put("ZOHO_LOCAL_FIRSTROWISFIELDS", elasticSearchDataSourceObject.getString("FIRSTROWISFIELDS"));
	      }
	      // ZOHO_THOUSAND_SEP was already copied as is by the loop; here it is either removed when
	      // 0 or shifted down by one, so a stored 3 is sent as "2". A non-integer value makes
	      // getInt throw, and the whole method then returns null.
	      if(elasticSearchDataSourceObject.has("ZOHO_THOUSAND_SEP")  && elasticSearchDataSourceObject.get("ZOHO_THOUSAND_SEP") != null){
				if (elasticSearchDataSourceObject.getInt("ZOHO_THOUSAND_SEP") == 0) {
					importParams.remove("ZOHO_THOUSAND_SEP");
				} else {
					importParams.put("ZOHO_THOUSAND_SEP",
							String.valueOf(elasticSearchDataSourceObject.getInt("ZOHO_THOUSAND_SEP") - 1));
				}

			}
	      
	      return importParams;
	    } catch (JSONException e) {
	      LOGGER.log(Level.SEVERE,"JSON Error Occurred while getting ImportParams ::: ",e.getMessage());
	      return null;
	    }
	  }
   
   /**
    * Applies the same rules as getImportParams to one entry of TABLEDETAILS instead of the
    * data-source object, so per-table settings can differ from the source-wide ones.
    */
   public Map<String, String> getImportParamsForEachTable(JSONObject tableDetails) {
	    Map<String, String> importParams = new HashMap<>();
	    Iterator<String> it = tableDetails.keys();
	    try {
	      while (it.hasNext()) {
	        String key = it.next();
	        String value = tableDetails.optString(key);
	        if (value != null && key.startsWith("ZOHO_")) {
	          importParams.put(key, value);
	        }
	      }
	      if (tableDetails.has("MATCHINGCOLS") && tableDetails.get("MATCHINGCOLS") != null
	          && !"".equals(tableDetails.get("MATCHINGCOLS"))) {
	        importParams.put("ZOHO_MATCHING_COLUMNS", tableDetails.getString("MATCHINGCOLS"));
	      }
	      if (tableDetails.has("CANADDNEWCOLUMN") && tableDetails.get("CANADDNEWCOLUMN") != null) {
	        importParams.put("ZOHO_LOCAL_CANADDNEWCOLUMN", tableDetails.getString("CANADDNEWCOLUMN"));
	      }
	      if (tableDetails.has("FIRSTROWISFIELDS") && tableDetails.get("FIRSTROWISFIELDS") != null) {
	        importParams.put("ZOHO_LOCAL_FIRSTROWISFIELDS", tableDetails.getString("FIRSTROWISFIELDS"));
	      }
	      if(tableDetails.has("ZOHO_THOUSAND_SEP")  && tableDetails.get("ZOHO_THOUSAND_SEP") != null){
				if (tableDetails.getInt("ZOHO_THOUSAND_SEP") == 0) {
					importParams.remove("ZOHO_THOUSAND_SEP");
				} else {
					importParams.put("ZOHO_THOUSAND_SEP",
							String.valueOf(tableDetails.getInt("ZOHO_THOUSAND_SEP") - 1));
				}

			}
	      
	      return importParams;
	    } catch (JSONException e) {
	      LOGGER.log(Level.SEVERE,"JSON Error Occurred while getting ImportParams ::: ",e.getMessage());
	      return null;
	    }
	  }
}
