/*
 * Wraps one JSON object that holds a file data source's connection id, its reports credential map,
 * the file credential map under FILEDATASOURCE, and a FILEMODULES array. The getters rebuild typed
 * objects from that JSON on every call, and setFileModules replaces the array, so this one object
 * is the shared state that every accessor reads and writes.
 */
package com.zoho.agent.datasource.file;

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

public class FileDataSource {
	
	private static final Logger LOGGER = Logger.getLogger(FileDataSource.class.getName());
	
	private JSONObject fileSourceObject = new JSONObject();
	
	/**
	 * The given object is kept by reference, so later changes made through either reference are
	 * seen by both.
	 */
	public FileDataSource(JSONObject dbSourceObject) {
		this.fileSourceObject = dbSourceObject;
	}

	public FileDataSource(Long connectionId,FileCredential fileCredential,ZRCredential zrCredential) throws Exception
	{
		fileSourceObject.put("CONNECTIONID", connectionId);
		fileSourceObject.put("ZR_CREDENTIAL", (new JSONObject(zrCredential.getMap())));
		fileSourceObject.put(FileConstants.FILEDATASOURCE, (new JSONObject(fileCredential.getMap())));
		
	}
	
	public List<FileModule> getFileModules() throws Exception {
		ArrayList<FileModule> fileModules = new ArrayList<>();
		// getJSONArray throws if FILEMODULES is absent, for example on a source built by the
		// second constructor before setFileModules has been called.
		JSONArray fileModuleArray = fileSourceObject.getJSONArray("FILEMODULES");
		for (int i = 0; i < fileModuleArray.length(); i++) {
			// Each module wraps its array element directly, so changes made through a FileModule
			// alter this source's JSON.
			FileModule fileModule = new FileModule(fileModuleArray.getJSONObject(i));
			fileModules.add(fileModule);
		}

		return fileModules;

	}
	
	public void setFileModules(List<FileModule> fileModules) throws Exception {
		JSONArray fileModuleArray = new JSONArray();
		for (FileModule fileModule : fileModules) {
			fileModuleArray.put(fileModule.getJsonObject());
		}
		fileSourceObject.put("FILEMODULES", fileModuleArray);
	}
	
	public Long getConnectionId() throws Exception {
		return fileSourceObject.getLong("CONNECTIONID");
	}
	
	public ZRCredential getZRCredential() throws Exception {
		return new ZRCredential(getMap(fileSourceObject.getJSONObject("ZR_CREDENTIAL")));
	}
	/**
	 * Unlike getZRCredential, any failure here is logged and null is returned.
	 */
	public FileCredential getFileCredential() {
		try {
			return new FileCredential(getMap(fileSourceObject.getJSONObject(FileConstants.FILEDATASOURCE)));
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Failure while getting the file credential",e);
		}
		return null;
	}
	
	public JSONObject getJSONObject()
	{
		return this.fileSourceObject;
	}
	
	private Map<String, String> getMap(JSONObject mapObject) {
		Map<String, String> toReturn = new HashMap<>();
		// A key that getString rejects is logged and left out, so the map can have fewer entries
		// than the JSON object.
		mapObject.keys().forEachRemaining((value) -> {
			try {
				toReturn.put(String.valueOf(value), mapObject.getString(String.valueOf(value)));
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Failure while getting the map from credential",e);
			}
		});
		return toReturn;
	}
}
