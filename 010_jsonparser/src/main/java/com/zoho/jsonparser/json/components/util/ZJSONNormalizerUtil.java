package com.zoho.jsonparser.json.components.util;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.zoho.jsonparser.exception.ZJSONParserException;
import com.zoho.jsonparser.fetcher.DataFetcherTable;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;

/**
 * {@code ZJSONNormalizerUtil} class contains the logic to read and normalize JSON files.
 *
 */
public class ZJSONNormalizerUtil implements ZJSONManagerConstants
{
	/**
	 * Initialize the {@link HashMap} to collect the data to put in the file.
	 */
	private final HashMap<String, Object> jsonData = new HashMap<>();

	/**
	 * Initialize the {@link List} of String list to collect the processing table names.
	 */
	private final List<String> tableList = new ArrayList<>();

	/**
	 * This {@link JSONOrderedObject} object is used to keep track of the JSON file structure.
	 */
	private JSONOrderedObject metaData;

	/**
	 * Initialized overAllCount variable to collect the total count of array elements read.
	 */
	private long overAllCount = 0;

	/**
	 * This variable is incremented when a single batch of data processed.
	 */
	private long batchCount =0;
	
	/**
	 * The table names of the data fetchers are collected and the file is passed to the method
	 * {@link #jsonIterator} to read the JSON file and return the iteration counts.
	 *
	 * @param jsonControllerParam
	 * 		{@link ZJSONNormalizerParam} contains the references variables and methods object to convert JSON files.
	 * @return
	 * 		returns the count of records processed
	 */
	public long fetchData(ZJSONNormalizerParam jsonControllerParam)
	{
		this.metaData = jsonControllerParam.getMetaData().getMetaJSONObject();
		
		// Store the table name in a list to process the normalization of that particular JSON file.
		List<DataFetcherTable> dataFetchers=jsonControllerParam.getJsonDataFetchers();
		for(DataFetcherTable table:dataFetchers)
		{
			tableList.add(table.getTableName());
		}
		
		//Invoke the method to process the JSON file.
		return (Long) jsonIterator(jsonControllerParam);
	}

	/**
	 * This method is used to check whether JSON file contains the data with in JSON array or not,
	 * if the {@code jsonObject} is false then invokes the method to process the arrays within the JSON file
	 * else process the inner JSON iterator loop.
	 *
	 * @param jsonControllerParam
	 * 		{@link ZJSONNormalizerParam} contains the references variables and methods object to convert JSON files.
	 * @return
	 * 		returns the result of writing the meta data for a meta operation, otherwise the count of records processed
	 */
	public Object jsonIterator(ZJSONNormalizerParam jsonControllerParam)
	{
		long startCount=0;
		if (jsonControllerParam.getInputStream() != null)
		{
			// an object is read twice, so the stream is kept from its start
			jsonControllerParam.setInputStream(new BufferedInputStream(jsonControllerParam.getInputStream()));
			jsonControllerParam.getInputStream().mark(Integer.MAX_VALUE);
		}
		try(JsonReader jsonReader = new JsonReader(new InputStreamReader(jsonControllerParam.getInputStream()!=null?jsonControllerParam.getInputStream():new FileInputStream(jsonControllerParam.getFileName()))))
		{
			if (this.metaData == null)
			{
				this.metaData=new JSONOrderedObject();
			}
			JsonToken jt= jsonReader.peek();
			switch (jt) {
				case BEGIN_ARRAY:
					jsonControllerParam.setJsonObject(false);
					if (jsonControllerParam.getInputStream() != null)
					{
						jsonControllerParam.getInputStream().mark(0);
					}
					startCount= jsonArrayIterator(jsonReader, jsonControllerParam, jsonControllerParam.getStartCount());
					break;
				case BEGIN_OBJECT:
					jsonControllerParam.setJsonObject(true);
					if (jsonControllerParam.getInputStream() != null)
					{
						jsonControllerParam.getInputStream().reset();
					}
					try(JsonReader jsonObjectReader = new JsonReader(new InputStreamReader(jsonControllerParam.getInputStream()!=null?jsonControllerParam.getInputStream():new FileInputStream(jsonControllerParam.getFileName()))))
					{
						jsonOrderedAdapterParser(jsonReader, jsonObjectReader, jsonControllerParam);
						startCount = jsonControllerParam.getStartCount() + 1;
					}
					break;
			}
			if(jsonControllerParam.getMetaOp())
			{
				return ZJSONNormalizerMethods.writeMetaData(metaData, jsonData, jsonControllerParam);
			}
			else
			{
				return startCount;
			}
		}
		catch(Exception ex)
		{
			throw new ZJSONParserException("Error occured while parsing the JSON file",ex);
		}
	}

	/**
	 * This method is invoked when starting of JSON file is with START_OBJECT, for parse each element inside the JSON object
	 * with the help of {@link JsonReader} API
	 *
	 * @param jsonReader
	 * 		JsonReader of type {@link JsonReader} to read the values of JSON.
	 * @param jsonObjectReader
	 * 		JsonReader of type {@link JsonReader} to read the values of JSON.
	 * @param jsonControllerParam
	 * 		{@link ZJSONNormalizerParam} contains the references variables and methods object to convert JSON files.
	 */
	public void jsonOrderedAdapterParser(JsonReader jsonReader, JsonReader jsonObjectReader,ZJSONNormalizerParam jsonControllerParam) throws Exception
	{
		JSONOrderedObject data;
		jsonReader.beginObject();
		data = new JSONOrderedObject();
		String jsonName = jsonControllerParam.getJsonName();
		while (jsonReader.hasNext())
		{
			String key = jsonReader.nextName();
			JsonToken jt = jsonReader.peek();
			if (jt.equals(JsonToken.BEGIN_OBJECT))
			{
				jsonReader.skipValue();
			}
			else if (jt.equals(JsonToken.BOOLEAN))
			{
				data.put(key, jsonReader.nextBoolean());
			}
			else if (jt.equals(JsonToken.NULL))
			{
				data.put(key, "");
				jsonReader.skipValue();
			}
			else if (jt.equals(JsonToken.NUMBER))
			{
				data.put(key, jsonReader.nextString());
			}
			else if (jt.equals(JsonToken.NAME))
			{
				data.put(key, jsonReader.nextName());
			}
			else if (jt.equals(JsonToken.STRING))
			{
				data.put(key, jsonReader.nextString());
			}
			else if (jt.equals(JsonToken.BEGIN_ARRAY))
			{
				jsonReader.skipValue();
			}
		}
		jsonReader.endObject();

		jsonObjectReader.beginObject();
		JSONOrderedObject keyRelation=new JSONOrderedObject();
		if (data.containsKey(jsonControllerParam.getPrimaryKey()))
		{
			keyRelation.put(jsonControllerParam.getPrimaryKey(), data.get(jsonControllerParam.getPrimaryKey()));
		}
		else
		{
			keyRelation.put(jsonControllerParam.getJsonName() + "_Idx", jsonControllerParam.getStartCount());
		}
		jsonControllerParam.setKeyRelation(keyRelation);
		while (jsonObjectReader.hasNext())
		{
			String key = jsonControllerParam.getJsonName() + "." + jsonObjectReader.nextName();
			JsonToken jt = jsonObjectReader.peek();
			if (jt.equals(JsonToken.BEGIN_ARRAY))
			{
				String tempName = jsonControllerParam.getJsonName();
				jsonControllerParam.setJsonName(key);
				jsonArrayIterator(jsonObjectReader, jsonControllerParam, jsonControllerParam.getStartCount());
				jsonControllerParam.setJsonName(tempName);
			}
			else if (jt.equals(JsonToken.BEGIN_OBJECT))
			{
				String  tempName=jsonControllerParam.getJsonName();
				jsonControllerParam.setJsonName(key);
				data = jsonInnerIterate(data, jsonObjectReader, jsonControllerParam.getJsonName(), jsonControllerParam);
				jsonControllerParam.setJsonName(tempName);
			}
			else
			{
				jsonObjectReader.skipValue();
			}
		}
		jsonObjectReader.endObject();

		jsonControllerParam.setJsonObject(false);
		jsonControllerParam.setJsonName(jsonName);
		if (data.isEmpty()) // for JSONOrderedObject Files
		{
			jsonControllerParam.setIncludeHeader(Boolean.FALSE);
		}
		jsonFlatter(data, jsonControllerParam, 1);
	}

	/**
	 * This method is invoked when starting of JSON file is with START_OBJECT and having the inner objects,
	 * for parse each element inside the JSON object given as input with the help of {@link JsonReader} API,
	 * until all the objects are resolved.
	 *
	 * @param data
	 * 		Collection of key-value pairs of type {@link JSONOrderedObject}
	 * @param jsonReader
	 * 		JsonReader of type {@link JsonReader} to read the values of JSON.
	 * @param parentKeyName 
	 * 		parentKey is the root key name for each nested custom objects
	 * @param jsonControllerParam
	 * 		{@link ZJSONNormalizerParam} contains the references variables and methods object to convert JSON files.
	 * @return 
	 * 		{@link JSONOrderedObject} returns the value of {@code data}
	 */
	public JSONOrderedObject jsonInnerIterate(JSONOrderedObject data, JsonReader jsonReader, String parentKeyName,ZJSONNormalizerParam jsonControllerParam) throws Exception
	{
		jsonReader.beginObject();
		while (jsonReader.hasNext())
		{
			String  key=parentKeyName+"."+jsonReader.nextName();
			JsonToken jt = jsonReader.peek();
			if (jt.equals(JsonToken.BEGIN_OBJECT))
			{
				data = jsonInnerIterate(data, jsonReader, key, jsonControllerParam);
			}
			else if (jt.equals(JsonToken.BOOLEAN))
			{
				data.put(key, jsonReader.nextBoolean());
			}
			else if (jt.equals(JsonToken.NULL))
			{
				data.put(key, "");
				jsonReader.skipValue();
			}
			else if (jt.equals(JsonToken.NUMBER))
			{
				data.put(key, jsonReader.nextString());
			}
			else if (jt.equals(JsonToken.STRING))
			{
				data.put(key, jsonReader.nextString());
			}
			else if (jt.equals(JsonToken.NAME))
			{
				data.put(key, jsonReader.nextName());
			}
			else if (jt.equals(JsonToken.BEGIN_ARRAY))
			{
				jsonControllerParam.setJsonName(key);
				jsonArrayIterator(jsonReader,jsonControllerParam, jsonControllerParam.getStartCount());
			}
		}
		jsonReader.endObject();
		return data;
	}

	/**
	 * This method used to process the data inside the arrays with the help of {@link JsonReader} API
	 * and invokes other methods to process and write the data to the JSON file.
	 *
	 * @param jsonReader JsonReader of type {@link JsonReader} to read the values of JSON.
	 * @param jsonControllerParam {@link ZJSONNormalizerParam} contains the references variables and methods object to convert JSON files.
	 * @param startCount {@code startCount} param indicates the index count inside for loop,
	 * 		  used for adding an idx value for parent records at JSON column names & also used in
	 * 		  providing index to each element inside JSON array in iteration.
	 * @return
	 * 		returns the total number of rercords processed
	 */
	public long jsonArrayIterator(JsonReader jsonReader, ZJSONNormalizerParam jsonControllerParam, long startCount) throws Exception
	{
		long processedCount = startCount;
		long count=0;
		jsonReader.beginArray();
		if (jsonReader.peek() == JsonToken.BEGIN_ARRAY)
		{
			ZJSONNormalizerParam param = new ZJSONNormalizerParam(jsonControllerParam);
			param.setArrayCount(jsonControllerParam.getArrayCount() + 1);
			param.setJsonName(jsonControllerParam.getJsonName() + "_" + param.getArrayCount());
			processedCount =jsonArrayIterator(jsonReader, param, startCount);
			batchCount=batchCount+1;
		}
		else
		{
			JSONArray data = new JSONArray();
			while (jsonReader.hasNext())
			{
				overAllCount=overAllCount+1;
				if (!ZJSONNormalizerMethods.checkJsonToProcess(jsonControllerParam, overAllCount))
				{
					jsonReader.skipValue();
					continue;
				}
				count =count + 1;
				if (count <= jsonControllerParam.getBatchCount())
				{
					processedCount = processedCount + 1;
					data.add(JSONOrderedAdapterIterator(jsonReader));
				}
				if (count == jsonControllerParam.getBatchCount())
				{
					batchCount = batchCount + 1;
					if ((batchCount % 1000000) == 0)
					{
						Thread.sleep(10000);
					}
					else if ((batchCount % 100000) == 0)
					{
						Thread.sleep(1000);
					}
					jsonFlatter(data, jsonControllerParam, batchCount);
					data = new JSONArray();
					count = 0;
					jsonControllerParam.setStartCount(jsonControllerParam.getStartCount() + jsonControllerParam.getBatchCount());
				}
			}
			if ((data != null) && (data.size() > 0))
			{
				batchCount = batchCount + 1;
				jsonFlatter(data, jsonControllerParam, batchCount);
			}
		}
		if (jsonReader.peek() == JsonToken.BEGIN_ARRAY)
		{
			processedCount = jsonArrayIterator( jsonReader, jsonControllerParam, processedCount);
			jsonControllerParam.setStartCount(processedCount);
			batchCount = batchCount + 1;
		}
		else if (jsonReader.peek() == JsonToken.STRING || jsonReader.peek() == JsonToken.NAME || jsonReader.peek() == JsonToken.BOOLEAN || jsonReader.peek() == JsonToken.NUMBER || jsonReader.peek() == JsonToken.NULL)
		{
			JSONArray data = new JSONArray();
			while (jsonReader.hasNext())
			{
				data.add(JSONOrderedAdapterIterator( jsonReader));
			}
			ZJSONNormalizerParam param = new ZJSONNormalizerParam(jsonControllerParam);
			param.setIncludeHeader(Boolean.FALSE);
			jsonFlatter(data, param, batchCount);
		}
		jsonReader.endArray();
		return processedCount;
	}

	/**
	 * This method used to process the data inside the {@code JSONArray}, when JSON file data containing
	 * only array of primitive elements.
	 *
	 * @param jsonReader JsonReader of type {@link JsonReader} to read the values of JSON.
	 * @return the value of based on datatype.
	 */
	public Object JSONOrderedAdapterIterator(JsonReader jsonReader) throws Exception
	{
		JsonToken jt = jsonReader.peek();
		if (jt.equals(JsonToken.BOOLEAN))
		{
			return jsonReader.nextBoolean();
		}
		if (jt.equals(JsonToken.NULL))
		{
			jsonReader.skipValue();
			return "";
		}
		if (jt.equals(JsonToken.NUMBER))
		{
			return jsonReader.nextString();
		}
		if (jt.equals(JsonToken.STRING))
		{
			return jsonReader.nextString();
		}
		if (jt.equals(JsonToken.NAME))
		{
			return jsonReader.nextName();
		}
		else
		{
			return jsonOrderedAdapterParser(jsonReader);
		}
	}

	/**
	 * This method is invoked when starting of JSON file is with START_OBJECT and having the inner objects,
	 * for traverse through each value in JSON object given as input with the help of {@link JsonReader} API
	 *
	 * @param jsonReader JsonReader of type {@link JsonReader} to read the values of JSON.
	 * @return
	 * 		JsonOrderedObject containing the values for processing further
	 */
	public JSONOrderedObject jsonOrderedAdapterParser(JsonReader jsonReader) throws IOException
	{
		jsonReader.beginObject();
		JSONOrderedObject data = new JSONOrderedObject();
		while (jsonReader.hasNext())
		{
			String key = jsonReader.nextName();
			JsonToken jt = jsonReader.peek();
			if (jt.equals(JsonToken.BEGIN_OBJECT))
			{
				data.put(key, jsonOrderedAdapterParser(jsonReader));
			}
			else if (jt.equals(JsonToken.BOOLEAN))
			{
				data.put(key, jsonReader.nextBoolean());
			}
			else if (jt.equals(JsonToken.NULL))
			{
				data.put(key, "");
				jsonReader.skipValue();
			}
			else if (jt.equals(JsonToken.NUMBER))
			{
				data.put(key, jsonReader.nextString());
			}
			else if (jt.equals(JsonToken.STRING))
			{
				data.put(key, jsonReader.nextString());
			}
			else if (jt.equals(JsonToken.NAME))
			{
				data.put(key, jsonReader.nextName());
			}
			else if (jt.equals(JsonToken.BEGIN_ARRAY))
			{
				data.put(key, JSONArrayParser(jsonReader));
			}
		}
		jsonReader.endObject();
		return data;
	}

	/**
	 * This method used to process the data inside the {@code JSONArray}
	 * with the help of {@link JsonReader} API
	 *
	 * @param jsonReader JsonReader of type {@link JsonReader} to read the values of JSON.
	 * @return returns the parsed {@link JSONArray} object.
	 */
	public JSONArray JSONArrayParser(JsonReader jsonReader) throws IOException
	{
		jsonReader.beginArray();
		JSONArray jsonArray = new JSONArray();
		while (jsonReader.hasNext())
		{
			JsonToken token = jsonReader.peek();
			if (token == JsonToken.BEGIN_ARRAY)
			{
				jsonArray.add(JSONArrayParser( jsonReader));
			}
			else if (token == JsonToken.BEGIN_OBJECT)
			{
				jsonArray.add(jsonOrderedAdapterParser(jsonReader));
			}
			else if (token.equals(JsonToken.BOOLEAN))
			{
				jsonArray.add(jsonReader.nextBoolean());
			}
			else if (token.equals(JsonToken.NULL))
			{
				jsonArray.add("");
				jsonReader.skipValue();
			}
			else if (token.equals(JsonToken.NUMBER))
			{
				jsonArray.add(jsonReader.nextString());
			}
			else if (token.equals(JsonToken.NAME))
			{
				jsonArray.add(jsonReader.nextName());
			}
			else if (token.equals(JsonToken.STRING))
			{
				jsonArray.add(jsonReader.nextString());
			}
		}
		jsonReader.endArray();
		return jsonArray;
	}

	/**
	 * This method get the data to be written in the file to normalize the JSON as per the datafetcher table names.
	 * and put it to the {@link HashMap jsonData} for processing,
	 * According to {@code jsonControllerParam.isJsonObject} conditions invoke the methods to create normalized JSON
	 *
	 * @param fileData     the {@code fileData} input data set for processing
	 * @param jsonControllerParam the {@link ZJSONNormalizerParam} contains the references variables and methods object to convert JSON files.
	 * @param batchCount {@code batchCount} is the number of the batch being written
	 */
	private void jsonFlatter(Object fileData, ZJSONNormalizerParam jsonControllerParam, long batchCount) throws Exception
	{
		long count =0;
		JSONOrderedObject keyRelation;
		keyRelation = new JSONOrderedObject();
		keyRelation.put(jsonControllerParam.getJsonName()+"_Idx", jsonControllerParam.getStartCount());
		if (fileData instanceof JSONArray)
		{
			if (jsonControllerParam.getKeyRelation() != null)
			{
				JSONOrderedObject keyRel=jsonControllerParam.getKeyRelation();
				for (Object key : keyRel.keySet())
				{
					keyRelation.put(key, keyRel.get(key));
				}
			}
			jsonArrayParser(fileData, jsonControllerParam.getPrimaryKey(), count+=1,jsonControllerParam.getJsonName(), keyRelation, null, null, jsonControllerParam.getStartCount(), 0, jsonControllerParam.getMetaOp(),null);
		}
		else if (fileData instanceof JSONOrderedObject)
		{
			JSONOrderedObject transformedData = jsonOrderedAdapterParser(fileData, jsonControllerParam.getPrimaryKey(), 1, jsonControllerParam.getStartCount(), keyRelation, jsonControllerParam.getJsonName(), null, null, false, true, null, 0, jsonControllerParam.getMetaOp(), null,false);
			JSONOrderedObject metaOutput=new JSONOrderedObject();
			metaOutput.put("metaData", transformedData.get("keysList"));
			metaOutput.put("column",transformedData.get("columns"));
			if(!jsonControllerParam.getMetaOp())
			{
				metaOutput.put("data", transformedData.get("data"));
			}
			jsonData.put(jsonControllerParam.getJsonName(),metaOutput);
		}
		if(!jsonControllerParam.getMetaOp() && !jsonControllerParam.isJsonObject())
		{
			// Write the normalized json files to the destinated file.
			ZJSONNormalizerMethods.writeDataToFile(jsonControllerParam,jsonData,batchCount);
		}
	}
	
	/**
	 * This method processes each element of the JSONArray and collects the transformed data and columns
	 * for the table named by {@code parentKey}.
	 *
	 * @param fileData  the file data of type object to be used for iterate them in JSON format
	 * @param primaryKey primary key from Data-fetcher table
	 * @param count the number of data processed at the current state
	 * @param parentKey the recursive key value that is passed to each nested object
	 * @param keyRelation the collection contains the keyName and values of parent of parentKey
	 * @param tempKey the column name used for primitive elements of the array
	 * @param metaDataInput the foreign key collection passed to each element of the array
	 * @param pIndex the index value of processing element for all root elements
	 * @param nestedArrayCount the nesting depth of the current array inside its parent array
	 * @param isMetaOp the boolean based on the operation meta / data.
	 * @param parentTableName the table name used for the keys, if any
	 */
	@SuppressWarnings("unchecked")
	private void jsonArrayParser(Object fileData, String primaryKey, long count, String parentKey, JSONOrderedObject keyRelation, String tempKey, JSONOrderedObject metaDataInput, long pIndex, long nestedArrayCount, boolean isMetaOp, String parentTableName)
	{
		boolean addData = false;
		JSONArray data = (JSONArray) fileData;
		JSONOrderedObject transformedData=new JSONOrderedObject();
		JSONOrderedObject finalColumnNames = new JSONOrderedObject();
		
		if (jsonData.containsKey(parentKey))
		{
			JSONOrderedObject previousObject = (JSONOrderedObject) jsonData.get(parentKey);
			finalColumnNames = (JSONOrderedObject) previousObject.get("column");
		}
		
		for (int cIndex = 0; cIndex < data.size(); cIndex++)
		{
			Object obj = data.get(cIndex);
			{
				if (!(obj instanceof JSONArray))
				{
					long countValue=count;
					long indexValue;
					if ( count == 1)
					{
						indexValue = pIndex;
						pIndex = indexValue +1;
					}
					else
					{
						indexValue=cIndex;
					}
					transformedData = jsonOrderedAdapterParser(obj, primaryKey, countValue, indexValue, keyRelation, parentKey, tempKey, metaDataInput, false, true, null, nestedArrayCount, isMetaOp, parentTableName,false);
					data.set(cIndex, transformedData.get("data"));

					if (isMetaOp)
					{
						JSONOrderedObject tempColumnNames = (JSONOrderedObject) transformedData.get("columns");
						finalColumnNames = ZJSONNormalizerMethods.addColumnNames(finalColumnNames, tempColumnNames);
					}
					addData = true;
				}
				else
				{
					String keyName = nestedArrayCount == 0 ? parentKey + "_Idx" : parentKey + "_Idx_" + nestedArrayCount;
					keyRelation.put(keyName, cIndex);
					jsonArrayParser(obj, primaryKey, count += 1, parentKey, keyRelation, tempKey, metaDataInput, 0, nestedArrayCount += 1, isMetaOp,parentTableName);
					keyRelation.remove(keyName);
					nestedArrayCount -= 1;
				}
			}
		}
		if (addData)
		{
			JSONOrderedObject columnInfo = new JSONOrderedObject();
			JSONArray jsonArray = new JSONArray();
			
			if (isMetaOp)
			{
				columnInfo.put("metaData", transformedData.get("keysList"));
				columnInfo.put("column", finalColumnNames);
			}
			if (!isMetaOp && (tableList.contains(parentKey))) {
				Object previousDataValue;
				if (jsonData.containsKey(parentKey))
				{
					JSONOrderedObject previousData = (JSONOrderedObject) jsonData.get(parentKey);
					previousDataValue = previousData.get("data");
					if (previousDataValue instanceof JSONArray)
					{
						jsonArray = (JSONArray) previousDataValue;
						for (Object obj : data)
						{
							jsonArray.add(obj);
						}
					}
					else if (previousDataValue instanceof JSONOrderedObject)
					{
						jsonArray.add(previousDataValue);
						jsonArray.add(data);
					}
					
					columnInfo.put("data", jsonArray);
				}
				else
				{
					columnInfo.put("data", data);
				}
			}
			if (columnInfo != null && !columnInfo.isEmpty())
			{
				jsonData.put(parentKey, columnInfo);
			}
			
		}
	}
	
	/**
	 * This method is invoked when starting of JSON file is with START_OBJECT for parse each key in JSON object,
	 * and generate the meta data for each key.
	 * 
	 * @param fileData  the file data of type object to be used for iterate them in JSON format
	 * @param primaryKey primary key from Data-fetcher table
	 * @param count the iteration count
	 * @param index index of the value added into the column generation
	 * @param keyRelation the collection contains the keyName and values of parent of parentKey
	 * @param parentKey the recursive key values that got are passed to each nested object
	 * @param columnName {@code columnName} passed to the root element of custom object which has to be a column name
	 * @param fKeyList the collection of primaryKey of parent recursive nested objects
	 * @param nestedJSONOrderedAdapter hold's the boolean whether the call is executed from jsonOrderedAdapterParser or from jsonArrayParser
	 * @param addPrimaryKey boolean value to check whether the primaryKey has to added into "keysList" or not
	 * @param prevPrimaryKey value of the previous primaryKey if any passed as a reference
	 * @param nestedArrayCount the count grater than 0 are passed when the array contains the JSON objects which contains nested Arrays / objects
	 * @param isMetaOp the boolean based on the operation meta / data.
	 * @param parentTableName 
	 * 			Parameter passed by jsonArrayParser if it is null then the table name of comes "parentKey"
	 * 			Otherwise the parentTableName is added as table name to keysList object of meta data
	 * @param isNestedDocument flag value to specify the document is coming from nested object 
	 * @return 
	 * 		{@link JSONOrderedObject} of metadata that is later processed by the caller functions.
	 */
	@SuppressWarnings("unchecked")
	private JSONOrderedObject jsonOrderedAdapterParser(Object fileData, String primaryKey, long count, long index, JSONOrderedObject keyRelation, String parentKey, String columnName, JSONOrderedObject fKeyList,
													   boolean nestedJSONOrderedAdapter, boolean addPrimaryKey, String prevPrimaryKey, long nestedArrayCount, boolean isMetaOp, String parentTableName, boolean isNestedDocument)
	{
		JSONOrderedObject data = null;
		JSONOrderedObject columns = new JSONOrderedObject();
		JSONOrderedObject keysList = new JSONOrderedObject();
		JSONOrderedObject pkJSONOrderedObject=new JSONOrderedObject();
		JSONOrderedObject transformedData=new JSONOrderedObject();
		String pKey =parentKey+"_Idx";
		if (addPrimaryKey)
		{
			if (nestedArrayCount > 0)
			{
				keyRelation.put(pKey + "_" + nestedArrayCount, index);
			}
			else
			{
				keyRelation.put(pKey, index);
			}
		}
		else
			pKey=primaryKey;
		if (fileData instanceof JSONOrderedObject)
		{
			data = (JSONOrderedObject) fileData;
			List<String> arrayObject=new ArrayList<>();
			Set keys = data.keySet();
			if (count == 1)
			{
				if (keys.contains(primaryKey) && !isNestedDocument)
				{
					keyRelation.remove(pKey);
					pKey = primaryKey;
					keyRelation.put(pKey, data.get(pKey));
				}
			}
			if(addPrimaryKey)
			{
				pkJSONOrderedObject.put(parentKey, pKey);
			}
			else
				pkJSONOrderedObject.put(parentTableName!=null?parentTableName:parentKey, primaryKey);
			keysList.put("primaryKey",pkJSONOrderedObject);
			if (fKeyList !=null)
			{
				keysList.put("foreignKey", fKeyList);
			}
			for (String keyName : (Set<String>) keys)
			{
				if (data.get(keyName) instanceof JSONArray)
				{
					arrayObject.add(keyName);
					JSONOrderedObject fKey = new JSONOrderedObject();
					if (keysList.containsKey("foreignKey"))
					{
						Set foreignKeys= ((JSONOrderedObject)keysList.get("foreignKey")).keySet();
						for(String fKeyName:(Set<String>)foreignKeys)
						{
							fKey.put(fKeyName, ((JSONOrderedObject)keysList.get("foreignKey")).get(fKeyName));
						}
					}
					if(!addPrimaryKey)
						fKey.put(parentTableName!=null?parentTableName:parentKey, prevPrimaryKey);
					else if (!fKey.containsKey(parentKey))
						fKey.put(parentKey, pKey);
					jsonArrayParser(data.get(keyName), primaryKey, count += 1, parentKey + "." + keyName, keyRelation, keyName, fKey, index, 0, isMetaOp,!addPrimaryKey?parentTableName:null);
				}
				else if (data.get(keyName) instanceof JSONOrderedObject)
				{
					if(parentTableName==null)
					{
						parentTableName=parentKey;
					}
					jsonOrderedAdapterParser(data.get(keyName), primaryKey, count, index, keyRelation, parentKey + "." + keyName, columnName, fKeyList, true, false, pKey, 0, isMetaOp, parentTableName, true);
				}
			}
			for(String name:arrayObject)
			{
				data.remove(name);
			}
			arrayObject.clear();
		}
		else
		{
			if (data != null)
			{
				data.clear();
			}
			else
			{
				data = new JSONOrderedObject();
			}
			if (columnName == null)
			{
				columnName = parentKey;
			}
			pkJSONOrderedObject.put(parentKey, pKey);
			keysList.put("primaryKey",pkJSONOrderedObject);
			if (fKeyList != null)
			{
				keysList.put("foreignKey", fKeyList);
			}
			data.put(columnName, fileData);
		}
		if (!nestedJSONOrderedAdapter)
		{
			Set columnKeys = data.keySet();
			JSONOrderedObject dataCopy = new JSONOrderedObject();
			for (String key : (Set<String>) columnKeys)
			{
				if (data.get(key) instanceof JSONOrderedObject)
				{
					List<String> parentKeys = new ArrayList<>();
					parentKeys.add(key);
					JSONOrderedObject flatData = ZJSONNormalizerMethods.flattenJson(data.get(key), parentKeys, null);
					Set nestedColumnKeys = flatData.keySet();
					for (String tempName : (Set<String>) nestedColumnKeys)
					{
						JSONOrderedObject colMeta = new JSONOrderedObject();
						colMeta.put("dataType", flatData.get(tempName).getClass().getSimpleName());
						String columnNameSplit[]=pKey.split("_Idx")[0].split(".");
						String temp=null;
						for(int j=1;j<columnNameSplit.length;j++)
						{
							temp=temp+columnNameSplit[j]+".";
						}
						if (pKey.endsWith("_Idx") && !(count == 1))
						{
							if(temp!=null && !temp.equals("") && fileData instanceof JSONOrderedObject)
							{
								columns.put(temp+tempName, colMeta);
								dataCopy.put(temp+tempName, flatData.get(tempName));
							}else
							{
								columns.put(tempName, colMeta);
								dataCopy.put(tempName, flatData.get(tempName));
							}
						}
						else
						{
							columns.put(tempName, colMeta);
							dataCopy.put(tempName, flatData.get(tempName));
						}
					}
				}
				else
				{
					JSONOrderedObject colMeta = new JSONOrderedObject();
					colMeta.put("dataType", data.get(key).getClass().getSimpleName());
					columns.put(key, colMeta);
					boolean isChanged=false;
					String tempKey=key;
					if((keysList.get("foreignKey"))!=null)
					{
						JSONOrderedObject fkKey=(JSONOrderedObject)keysList.get("foreignKey");
						Set<String> fkKeyList=fkKey.keySet();
						for(String value:fkKeyList)
						{
							String val=String.valueOf(fkKey.get(value));
							if(val.equals(key))
							{
								key=parentKey+"."+key;
								isChanged=true;
								break;
							}
						}
					}
					if(isChanged)
					{
						columns.put(key, columns.get(tempKey));
						columns.remove(tempKey);
					}
					dataCopy.put(key, data.get(tempKey));
				}
			}
			data.clear();
			data=dataCopy;
			columnKeys=keyRelation.keySet();
			for(String keyName:(Set<String>)columnKeys)
			{
				if(!data.containsKey(keyName))
				{
					data.put(keyName,keyRelation.get(keyName));
					JSONOrderedObject colMeta = new JSONOrderedObject();
					colMeta.put("dataType", keyRelation.get(keyName).getClass().getSimpleName());
					columns.put(keyName, colMeta);
				}
			}
			if (nestedArrayCount == 0)
			{
				keyRelation.remove(parentKey + "_Idx");
			}
			else
			{
				keyRelation.remove(parentKey + "_Idx_" + nestedArrayCount);
			}
			if(!isMetaOp)
			{
				transformedData.put("data", data);
			}
			else
			{
				transformedData.put("keysList", keysList);
				transformedData.put("columns", columns);
			}
			return transformedData;
		}
		else
			return null;
	}
}
