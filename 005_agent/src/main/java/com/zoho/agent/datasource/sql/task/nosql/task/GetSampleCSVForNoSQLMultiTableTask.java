/*
 * For each module in the data source, asks the NoSQL operations instance for the data source's
 * credential to normalize that module's table and write its sample data to a file. It then reads
 * the file back as a string, passing the credential's document fetch size, and collects one JSON
 * object per module under RESPONSEJSONARRAY. Each file path is recorded as soon as it is known, so
 * the finally block deletes every sample file written so far, even if a later module fails.
 */
package com.zoho.agent.datasource.sql.task.nosql.task;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.task.nosql.NoSQLApi;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.utils.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSampleCSVForNoSQLMultiTableTask extends ZATaskExecutor implements DBConstants {

    public GetSampleCSVForNoSQLMultiTableTask(DBDataSource dbDataSource) {
        super(dbDataSource);
    }

    @Override
    public JSONObject executeTask() throws Exception {
        List<String> files = new ArrayList<>();
        try {
            JSONArray data = new JSONArray();
            List<DBModule> dbModuleList = dbDataSource.getDbModules();
            SQLCredential sqlCre = dbDataSource.getSQLCredential();
            for (DBModule dbModule : dbModuleList) {
                // requireNonNull turns a missing operations instance into a NullPointerException
                // before any file is produced for this module.
                HashMap<String, Object> dataFiles =
                    Objects.requireNonNull(NoSQLApi.getInstanceForNoSQLOperations(sqlCre))
                        .normTableAndGetSampleData(sqlCre, dbModule, Boolean.FALSE.booleanValue());
                // The path is stored before the file is read, so it is still deleted if reading
                // throws.
                files.add(String.valueOf(dataFiles.get(dbModule.getTableName())));
                JSONObject resJsonObject =
                    new JSONObject()
                        .put(
                            "FILESTRING",
                            FileUtil.getFileAsString(
                                String.valueOf(dataFiles.get(dbModule.getTableName())),
                                Math.toIntExact(sqlCre.getDocFetchSize().longValue()),
                                false));
                // REPORTSTABLENAME is added only when the module has a reports table name.
                resJsonObject =
                    dbModule.getTableNameInReports() != null
                        ? resJsonObject.put(
                        "REPORTSTABLENAME",
                        dbModule.getTableNameInReports())
                        : resJsonObject;
                data.put(resJsonObject);
            }
            return new JSONObject().put("RESPONSEJSONARRAY", data);
        } finally {
            files.forEach(value -> FileUtil.deleteFileIfExists(value));
        }
    }
}
