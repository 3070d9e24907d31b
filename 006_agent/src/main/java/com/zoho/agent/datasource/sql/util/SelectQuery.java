/*
 * Runs one SQL select, either on the calling thread or on a helper thread with a time limit, and
 * turns failures into agent exceptions. The static executeQuery builds an instance whose run
 * records the result set, the SQLException or a success flag. It then reads those fields to return
 * the rows or to raise an execute error or a timeout error.
 */
package com.zoho.agent.datasource.sql.util;

import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.exception.ZRAgentException;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SelectQuery implements Runnable, LocalDatabaseErrorCodes {
	private final String query;
	private final Statement stmt;
	private final CallableStatement cs;
	private boolean isSelectQueryExecuted = false;
	private SQLException sqlEx = null;
	private ResultSet rs = null;

	private SelectQuery(String query, Statement stmt, CallableStatement cs) {
		this.query = query;
		this.stmt = stmt;		
		this.cs = cs;
	}

	public static ResultSet executeQuery(Statement stmt, CallableStatement cs, String query, int queryTimeOut) throws Exception {
	    SelectQuery sr = new SelectQuery(query, stmt, cs);
	    // A zero or negative limit runs the query right here, with no helper thread and no wait.
	    if (queryTimeOut <= 0){
	    	sr.executeQuery();
	    	if (sr.getSqlException() != null) {
	    		throw new ZRAgentException(SELECT_QUERY_EXECUTE_ERROR, new Object[] { sr.getSqlException().getMessage() },  sr.getSqlException());
	    	}
	    	return sr.getResultSet();
	    }
	    // Run the query on a separate thread and wait at most queryTimeOut ms for it to finish
	    synchronized (sr) {
	      Thread selQuery = new Thread(sr);
	      selQuery.start();
	      sr.wait(queryTimeOut);
	    }
	    // No success and no SQLException means the wait ran out before the query finished.
	    if (!sr.isSelectQueryExecuted()) {
	      if(sr.getSqlException() == null) {
	        stmt.cancel();
	        throw new ZRAgentException(SELECT_QUERY_TIMEOUT_ERROR, null, null);	    
	      } else {
			throw new ZRAgentException(SELECT_QUERY_EXECUTE_ERROR, new Object[] { sr.getSqlException().getMessage() },  sr.getSqlException());
	      }
	    } else {
	    	return sr.getResultSet();
	    }
	}

	public void executeQuery() {
		try {			
			if(cs!=null && !cs.isClosed()) {
				rs = cs.executeQuery();
			}
			else {
				rs = stmt.executeQuery(this.query);				
			}
			isSelectQueryExecuted = true;
		} catch (SQLException ex) {
			isSelectQueryExecuted = false;			
			this.sqlEx = ex;
		}
	}
	
	@Override    
	public void run() {
	  try {
	    executeQuery();
	  } finally {
	    synchronized (this) {
	      notify();
	    }
	  }
	}
	
	public ResultSet getResultSet() {
		return rs;
	}

	public SQLException getSqlException() {
		return sqlEx;
	}
	
	public boolean isSelectQueryExecuted() {
		return isSelectQueryExecuted;
	}
}
