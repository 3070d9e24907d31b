/*
 * Fetches a sample of documents from one Elasticsearch index and turns it into a preview. The
 * first module's connection pulls a sample batch, and ZAElasticSearchImport writes it to a file
 * and parses it into tables. The result is then either the list of those tables or CSV text for a
 * single table. Empty and Elasticsearch error responses are still sent as a success response whose
 * preview holds ERROR and STATUSCODE. Exceptions become failure responses instead.
 */
package com.zoho.agent.datasource.elasticsearch.task;

import com.zoho.agent.datasource.elasticsearch.ElasticDataSource;
import com.zoho.agent.datasource.elasticsearch.ElasticModule;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;
import com.zoho.elasticsearch.ZAElasticSearchImport;
import com.zoho.elasticsearch.connection.ZAElasticSearchConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSampleForElasticSearchTask extends AbstractElasticTask {

	private static final Logger LOGGER = Logger.getLogger(GetSampleForElasticSearchTask.class.getName());

	public GetSampleForElasticSearchTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	public GetSampleForElasticSearchTask(long agentId, ElasticDataSource elasticDataSource) {
		super(agentId, elasticDataSource);
	}

	/**
	 * Copies the table names found while parsing into a JSONArray, in the order the import lists
	 * them.
	 */
	private JSONArray getArrayOfIndices(ZAElasticSearchImport zaElasticSearchImport) {
		List<String> tablesListFromIndex = zaElasticSearchImport.getTablesListFromIndex();
		List<String> tablesListNorm = new ArrayList<String>(tablesListFromIndex);
		JSONArray arrayOfIndices = new JSONArray();
		for (String listFromIndex : tablesListNorm) {
			arrayOfIndices.put(listFromIndex);
		}
		return arrayOfIndices;
	}

	@Override
	protected AgentTaskResponse performTask() {
		JSONArray jsonArray = new JSONArray();

		try {
			JSONObject result = new JSONObject();
			ElasticDataSource elasticDataSource = getElasticDataSource();

			List<ElasticModule> elasticModuleList = elasticDataSource.getElasticModules();

			// Only the first module is sampled
			Iterator<ElasticModule> iterator = elasticModuleList.iterator();
			if (!iterator.hasNext()) {
				// With no modules, the task gives no response at all.
				return null;
			}
			ElasticModule elasticModule = iterator.next();
			ZAElasticSearchConnection zaElasticSearchConnection = createElasticSearchConnectionObject(
					elasticModule);
			// A root index takes priority over the on-prem table name as the index to sample.
			String indexName = (elasticModule.getRootIndex() != null) ? elasticModule.getRootIndex()
					: elasticModule.getOnPremTblName();
			zaElasticSearchConnection.setIndexName(indexName);
			// Sample batch size, flush row count, max file size, batch count, node count and
			// sample row size are all parsed from agent config; a missing or non-numeric value
			// throws and ends as UNKNOWN_ERROR.
			zaElasticSearchConnection.setSampleBatchSize(
					Integer.parseInt(AgentConstants.getAgentConfig().getProperty("ELASTICSAMPLEBATCHDOCSIZE")));
			if (!AgentConstants.getAgentConfig().getProperty("ELASTICCONNKEYSJSON").isEmpty())
				zaElasticSearchConnection
						.setKeys(new JSONObject(AgentConstants.getAgentConfig().getProperty("ELASTICCONNKEYSJSON")));
			JSONObject jsonResponse = zaElasticSearchConnection.getSampleResponseForSingleTable();
			// An empty object is reported as a 400 error in the preview rather than as a task
			// failure.
			if (jsonResponse != null && jsonResponse.length() == 0) {
				result.put("ERROR", "The data is empty. Kindly check if the Index/Query  is valid.").put("STATUSCODE", 400);
			} else if (jsonResponse == null || jsonResponse.has("error")) {
				JSONObject resultObject = handleErrorForElasticSearchResponse(jsonResponse);
				result.put("ERROR", resultObject.getString("ERRORMSG")).put("STATUSCODE",
						resultObject.getInt("STATUSCODE"));
			} else {
				ZAElasticSearchImport zaElasticSearchImport = new ZAElasticSearchImport(jsonResponse, indexName,
						elasticModule.getFilepath(), false,
						Long.parseLong(AgentConstants.getAgentConfig().getProperty("ELASTICFLUSHROWCOUNT")),
						Long.parseLong(AgentConstants.getAgentConfig().getProperty("ELASTICMAXFILESIZE")));
				if (!AgentConstants.getAgentConfig().getProperty("ELASTICIMPORTKEYSJSON").isEmpty())
					zaElasticSearchImport
							.setKeys(new JSONObject(AgentConstants.getAgentConfig().getProperty("ELASTICIMPORTKEYSJSON")));
				// The sample is written to a file first and then parsed, and the table count and
				// list are read only after that parsing step.
				zaElasticSearchImport.writeToFileFromSampleJSONResponse();
				zaElasticSearchImport.initializeJSONParserAndGetListOfTables(Long.parseLong(AgentConstants.getAgentConfig().getProperty("ELASTICNORMBATCHCOUNT")),Long.parseLong(AgentConstants.getAgentConfig().getProperty("ELASTICNUMOFNODES")));
				// The table list is returned instead of data only when all three hold: the query
				// type is not 3, parsing found a table count other than 1, and no child table was
				// named. For example, query type 1 with three tables and no child yields
				// LISTOFINDICES, while query type 3 always goes on to fetch a single table.
				if (elasticModule.getQueryType() != 3 && zaElasticSearchImport.getSizeOfTablesList() != 1
						&& elasticModule.getChildTblName() == null) {
					JSONArray arrayOfIndices = getArrayOfIndices(zaElasticSearchImport);
					result.put("LISTOFINDICES", arrayOfIndices);
				} else {
					// A named child table wins over the on-prem table name.
					String tableToFetch = (elasticModule.getChildTblName() != null) ? elasticModule.getChildTblName()
							: elasticModule.getOnPremTblName();
					// A dotted table name marks a child table, so child-table mode is set before
					// the metadata is read and added to the result.
					if(tableToFetch.contains(".")) {
						zaElasticSearchImport.setIsNeedsChildTable(true);
						result.put("METADATA", zaElasticSearchImport.getJSONMetaData().toString());
					}
					zaElasticSearchImport.setTableToFetch(tableToFetch);
					zaElasticSearchImport.writeCSVFileForSampleSingleTable();
					File fileObj = zaElasticSearchImport.getCSVOutputFileObj();
					// The CSV written for the chosen table is read back as text, limited by the
					// SAMPLEROWSIZE config value.
					result.put("FILESTRING", FileUtil.getFileAsString(fileObj.getAbsolutePath(),
							Integer.parseInt(AgentConstants.getAgentConfig().getProperty("SAMPLEROWSIZE"))));
				}
			}
			jsonArray.put(result);

			SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
			successTaskResponse.setResponse(new JSONObject().put("PREVIEW", jsonArray));
			return successTaskResponse;
		}catch (ZRAgentException ex) {
			LOGGER.log(Level.SEVERE, "Error while Executing GetSampleForElasticSearchTask", ex);
			// Agent exceptions are passed on unchanged, so their own error codes reach the caller;
			// any other exception is wrapped as UNKNOWN_ERROR with its message.
			return new FailureTaskResponse(this, ex);
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while Executing GetSampleForElasticSearchTask", e);
			return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR,null,e,e.getMessage()));
		}
	}
}
