/*
 * Builds a sample CSV string for every module of the data source over one shared connection,
 * together with each module's lookup details. All table names are gathered first, then each
 * module's sample query result is written to a string and returned with its reports table name and
 * lookup details inside RESPONSEJSONARRAY.
 */
package com.zoho.agent.datasource.sql.task.jdbc;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.framework.task.ZATaskExecutor;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSampleCSVTaskForJDBC extends ZATaskExecutor implements DBConstants {
    private static final Logger LOGGER = Logger.getLogger(GetSampleCSVTaskForJDBC.class.getName());

    public GetSampleCSVTaskForJDBC(final DBDataSource dbDataSource) {
        super(dbDataSource);
    }

    @Override
    public JSONObject executeTask() throws Exception {
        ResultSet rs = null;
        final SQLSource sql = SQLSource.getInstance(dbDataSource.getSQLCredential());
        final JSONArray jsonArray = new JSONArray();
        final String dbType = dbDataSource.getSQLCredential().getDatabaseType();
        // Filled before any query runs so fetchAndSetLookUpDetails sees the tables of every
        // module, not only those already processed.
        final ArrayList<String> tblNames = new ArrayList<>();
        for (final DBModule dbModule : dbDataSource.getDbModules()) {
            tblNames.add(dbModule.getTableName());
        }

        // Opened once and reused for every module, then closed in the finally after the loop.
        sql.setConnection();
        try {
        for (final DBModule dbModule : dbDataSource.getDbModules()) {
            final JSONObject resJsonObject = new JSONObject();
            final String csvString = sql.writeQueryResultSetIntoString(dbModule.getSampleQuery(sql), dbType);

            if (dbModule.getTableNameInReports() != null) {
                resJsonObject.put("REPORTSTABLENAME", dbModule.getTableNameInReports());
            }
            resJsonObject.put("FILESTRING", csvString);
            // Adds lookup fields to resJsonObject in place, after FILESTRING is set.
            sql.fetchAndSetLookUpDetails(dbModule, dbDataSource, tblNames, resJsonObject);

            jsonArray.put(resJsonObject);

        }
        } finally {
            sql.closeConnection();
        }
        return new JSONObject().put("RESPONSEJSONARRAY", jsonArray);
    }
}
