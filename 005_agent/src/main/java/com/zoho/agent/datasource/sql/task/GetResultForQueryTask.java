/*
 * Runs one SQL query against a configured database and returns its rows as a batch task response.
 * performTask does the work itself rather than handing it to an executor. It opens a connection
 * from the credential's SQLSource and takes the query from the data source's modules. It then
 * serializes the result either directly or through the ODBC/OLEDB live-connect provider, and
 * closes the result set and connection in the finally block.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.ODBCLiveConnectResponseProvider;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.task.AgentBatchTaskResponse;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.utils.AgentConstants;

import java.sql.ResultSet;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GetResultForQueryTask extends AbstractDBTask
{
	private static final Logger LOGGER = Logger.getLogger(GetResultForQueryTask.class.getName());
	
	public GetResultForQueryTask(AgentTaskMessage taskMessage) 
	{
		super(taskMessage);
	}

	public GetResultForQueryTask(long agentId, DBDataSource dbDataSource) 
	throws Exception 
	{
		super(agentId, dbDataSource);
	}

	public GetResultForQueryTask(long agentId, long zsoId, DBDataSource dbDataSource) 
	throws Exception 
	{
		super(agentId, zsoId, dbDataSource);
	}
	
	public GetResultForQueryTask(long agentId, long zsoId, String requestType, DBDataSource dbDataSource) 
	throws Exception
	{
		super(agentId, zsoId, requestType, dbDataSource);
	}

	/**
	 * No executor is supplied; this task's work happens in performTask instead.
	 */
	@Override
	public ZATaskExecutor getTaskExecutorInstance() 
	{
		return null;
	}
	
	@Override
	protected AgentTaskResponse performTask() 
	{
		// Obtained before the try so that the finally block can close its connection whatever
		// happens below.
		SQLSource sql = SQLSource.getInstance(getDBDataSource().getSQLCredential());
		ResultSet rs = null;
		try {
			String queryString = "";
			DBDataSource dbDataSource = getDBDataSource();
			// only the query of the last module is executed
			for(DBModule dbModule :  dbDataSource.getDbModules()) {
				queryString = dbModule.getQueryToExecute();
			}
			
			// The connection has to be open before either branch below runs the query.
			sql.setConnection();
			
			// Stays empty when the last module's query is null, so a success response is still
			// built, with an empty payload.
			String response = "";
			
			if(queryString != null)
			{
				if(!sql.isOdbcConnection() && !sql.isOledbConnection())
				{
					rs = sql.getResultSetFromQuery(queryString);
					response = sql.getSerializedStrForResultSet(rs);
				}
				else
				{
					// ODBC and OLEDB connections go through the live-connect provider, whose text
					// is Base64-encoded using the platform default charset; rs stays null on this
					// path, so getBatchAsJsonArray receives a null result set.
					String responseStr = new ODBCLiveConnectResponseProvider(sql,dbDataSource).getQueryResult(queryString);
					response = Base64.getEncoder().encodeToString(responseStr.getBytes());
				}
			}
			
			AgentBatchTaskResponse agentBatchTaskResponse = new AgentBatchTaskResponse(this, AgentTaskResponse.Status.SUCCESS);
			agentBatchTaskResponse.setBatchResponse(sql.getBatchAsJsonArray(response,
					"QUERYRESULT", rs));
			//setting zuid of the corresponding import user when a refresh token exists for it
			if(getDBDataSource().getZRCredential().containsImportUserZuid()) 
			{
				Long zuId = dbDataSource.getZRCredential().getImportUserZuid();
				String proxUserRefName = AgentConstants.getRefreshToken(zuId);
				// The zuid is attached only when a refresh token is stored for that import user;
				// otherwise the response carries none.
				if(proxUserRefName !=null) {
					agentBatchTaskResponse.setZuId(zuId);
				}
			}
			
			return agentBatchTaskResponse;
		}
		catch (ZRAgentException e) {
			return new FailureTaskResponse(this, e);
		}
		catch (Exception e) {
			// Any other exception is wrapped as UNKNOWN_ERROR carrying the original message, so
			// the caller gets a FailureTaskResponse rather than the raw exception.
			return new FailureTaskResponse(this, new ZRAgentException(UNKNOWN_ERROR, new Object[]{e.getMessage()}, e));
		}
		finally 
		{
			if(rs != null) 
			{
				try {
					rs.close();
				} catch (Exception e) {
					// A close failure is only logged, so it does not replace the response already
					// returned.
					LOGGER.log(Level.SEVERE,"Exception in closing resultset - Live Connect Query Result");
				}
			}
			sql.closeConnection();
		}
	}
	
}
