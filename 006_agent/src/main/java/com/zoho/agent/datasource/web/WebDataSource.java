/*
 * Wraps one JSON object describing a web source: its connection id, a ZR credential map, a file
 * credential map under WEBDATASOURCE and a WEBMODULES array. Getters rebuild typed objects from
 * those entries and setters write them back, so the wrapped object is the only state.
 */
package com.zoho.agent.datasource.web;

import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.file.credential.FileCredential;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebDataSource 
{
	 private  static final Logger LOGGER = Logger.getLogger(WebDataSource.class.getName());
	 private JSONObject webSourceObject = new JSONObject();

	public WebDataSource(JSONObject dbSourceObject) 
	{
		// Keeps the caller's object itself, not a copy, so changes made through this wrapper show
		// in it.
		this.webSourceObject = dbSourceObject;
	}
	
	public WebDataSource(Long connectionId,FileCredential fileCredential,ZRCredential zrCredential) throws Exception 
	{
		webSourceObject.put("CONNECTIONID", connectionId);
		webSourceObject.put("ZR_CREDENTIAL", new JSONObject(zrCredential.getMap()));
		webSourceObject.put("WEBDATASOURCE", new JSONObject(fileCredential.getMap()));
	}

	public List<WebModule> getWebModules() throws Exception
	{
		ArrayList<WebModule> webModules = new ArrayList<>();
		// Throws if WEBMODULES was never set; one WebModule is built per array element, in order.
		JSONArray jsonArray = webSourceObject.getJSONArray("WEBMODULES");
		
		for(int i=0;i<jsonArray.length();i++)
		{
			WebModule webModule = new WebModule(jsonArray.getJSONObject(i));
			webModules.add(webModule);
		}
		
		return webModules;
	}
	
	public void setWebModules(List<WebModule> modulesList) throws Exception
	{
		JSONArray jsonArray = new JSONArray();
		modulesList.stream().map(WebModule::getJsonObject).forEach(jsonArray::put);
		
		// Replaces any earlier module array as a whole.
		webSourceObject.put("WEBMODULES", jsonArray);
	}
	
	public Long getConnectionId() throws Exception
	{
		return webSourceObject.getLong("CONNECTIONID");
	}

	public ZRCredential getZRCredential() throws Exception
	{
		return new ZRCredential(this.getMap(webSourceObject.getJSONObject("ZR_CREDENTIAL")));
	}
	
	public FileCredential getFileCredential()
	{
		// Any failure, including a missing entry, is logged and turned into a null return.
		try {
		return new FileCredential(this.getMap(webSourceObject.getJSONObject("WEBDATASOURCE")));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error Occurred while getting File Credential ::: ", e.getMessage());
		}
		return null;
		
	}

	public JSONObject getJSONObject() 
	{
		return this.webSourceObject;
	}

	private Map<String, String> getMap(JSONObject mapObj)
	{
		final Map<String, String> toReturn = new HashMap<>();
		// Every value is read with getString; a key whose read fails is logged and skipped, so the
		// map can hold fewer entries than the object.
		mapObj.keys().forEachRemaining(key -> {
			try {
				toReturn.put(String.valueOf(key), mapObj.getString(String.valueOf(key)));
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error Occurred while getting File Credential ::: ", e.getMessage());
			}
		});
		return toReturn;
	}
	
}
