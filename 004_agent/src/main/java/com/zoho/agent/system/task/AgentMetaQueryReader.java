/*
 * Runs a query against a DuckDB database, writes the result to data.zip under the agent home, and
 * uploads that file to the meta query endpoint. The URL and the request parameters are fixed in
 * the constructor, so transferData only produces and sends the file.
 */
package com.zoho.agent.system.task;

import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.utils.AgentAPI;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentMetaQueryReader extends AbstractAgentDataSender {

	private static final Logger LOGGER = Logger.getLogger(AgentMetaQueryReader.class.getName());
	
	private final String dataBaseName;
	private final String query;
	
	public AgentMetaQueryReader(String dataBaseName, String query){
		// Appends the meta query reader API path to the base url inherited from the sender.
		this.url = url+AgentAPI.AGENT_META_QUERY_READER.getUrl();
		this.dataBaseName = dataBaseName;
		this.query = query;
		this.paramValues = getAgentMetaQueryReaderParamsMap();
	}

	@Override
	protected void transferData() throws Exception {
		
		LOGGER.log(Level.INFO, "[ Logging ] : \nParams : {0}", paramValues.toString());
		
		String dataFilePath = AgentConstants.AGENT_HOME + File.separator + "data.zip";
		try {
			// Any file left by an earlier run is removed first, so the upload carries only this
			// query's output.
			FileUtil.deleteFileIfExists(dataFilePath);
			DuckDBAPI.executeQueryAndWriteAsCSV(dataFilePath, dataBaseName, query);
			HashMap resHeader = ZAClient.getInstance().metaQueryReader(url, paramValues,	dataFilePath);
			String status = (String) resHeader.get("status");
			LOGGER.log(Level.INFO, "MESSAGE SENDER STATUS CODE ::: {0}",status);
			LOGGER.log(Level.INFO, "[ Meta Query Reader completed ] ");
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Error occurred while reading the meta query", e);
		}
	}

}
