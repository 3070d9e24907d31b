/*
 * Reads database metadata for live connect directly in performTask, so getTaskExecutorInstance
 * always returns null. A JSON request taken from the data-source modules names a FETCHTYPE, and
 * metaFetcherForLiveConnect maps it to one of five SQLSource lookups. The ResultSet is copied
 * through getCachedRowSetFromResultSet, serialized into a JSON batch under the "METARESULT" label,
 * and returned as a success response. Failures become failure responses, and the connection is
 * closed on every path.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.task.AgentBatchTaskResponse;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;

import java.sql.ResultSet;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMetaForLiveConnectTask extends AbstractDBTask {
	private static final Logger LOGGER = Logger.getLogger(GetMetaForLiveConnectTask.class.getName());

	public GetMetaForLiveConnectTask(long agentId, DBDataSource source) throws Exception {
		super(agentId, source);
	}

	public GetMetaForLiveConnectTask(long agentId, long importAgentJobType, DBDataSource source) throws Exception {
		super(agentId, importAgentJobType, source);
	}

	public GetMetaForLiveConnectTask(AgentTaskMessage message) {
		super(message);
	}

	@Override
	protected AgentTaskResponse performTask(){
		SQLSource sql=SQLSource.getInstance(getDBDataSource().getSQLCredential());
		ResultSet rs = null;
		ResultSet result = null;
		try {
			JSONObject metaToBeFetched=new JSONObject();
			// The connection is opened before the modules are read, so any later failure still
			// reaches closeConnection in finally.
			sql.setConnection();
			DBDataSource dbDataSource = getDBDataSource();
			// Each module overwrites metaToBeFetched, so only the last module's request is used.
			// With no modules it stays an empty JSONObject, and getString("FETCHTYPE") then
			// throws, which gives the UNKNOWN_ERROR failure.
			for(DBModule dbModule:dbDataSource.getDbModules()) {
				 metaToBeFetched=dbModule.getMetaToBeFetched();
			}
			rs=this.metaFetcherForLiveConnect(metaToBeFetched,sql);
			result = sql.getCachedRowSetFromResultSet(rs);
			JSONArray jsonArr=sql.getBatchAsJsonArray(sql.getSerializedStrForResultSet(result), "METARESULT", result);
			AgentBatchTaskResponse agentBatchTaskResponse = new AgentBatchTaskResponse(this, AgentTaskResponse.Status.SUCCESS);
			agentBatchTaskResponse.setBatchResponse(jsonArr);
			// A ZUID is attached only when the credential holds an import user ZUID.
			if (getDBDataSource().getZRCredential().containsImportUserZuid()) {
				agentBatchTaskResponse.setZuId(dbDataSource.getZRCredential().getImportUserZuid());
			}
			return agentBatchTaskResponse;
		} catch (ZRAgentException e) {
			return new FailureTaskResponse(this, e);
		} catch (Exception e) {
			return new FailureTaskResponse(this, new ZRAgentException(UNKNOWN_ERROR, new Object[]{e.getMessage()}, e));
		}finally {
			// result is closed only when rs is not null. If copying the ResultSet failed, result
			// is still null, so requireNonNull throws and the catch below logs it.
			if (rs != null) {
				try {
					rs.close();
					Objects.requireNonNull(result).close();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception in closing resultset - MetaForLiveConnect", e);
				}
			}
			sql.closeConnection();
		}
	}

	/**
	 * Passes the whole request object to the lookup chosen by FETCHTYPE: TABLE, COLUMN,
	 * IMPORTEDKEYS, EXPORTEDKEYS or PRIMARYKEYS. Any other value returns null.
	 */
	private ResultSet metaFetcherForLiveConnect(JSONObject param,SQLSource sql) throws Exception {
		switch (param.getString("FETCHTYPE")){
			case "TABLE":
				return sql.getTablesForLiveConnect(param);
			case "COLUMN":
				return sql.getColumnForLiveConnect(param);
			case "IMPORTEDKEYS":
				return sql.getImportKeysForLiveConnect(param);
			case "EXPORTEDKEYS":
				return sql.getExportKeysForLiveConnect(param);
			case "PRIMARYKEYS":
				return sql.getPrimaryKeysForLiveConnect(param);
		}
		return null;
	}

	@Override
	public ZATaskExecutor getTaskExecutorInstance() {
		return null;
	}
}
