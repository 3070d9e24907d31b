/*
 * Fetches a sample of each module of a web data source and packages it as a task response. Each
 * module gets a ZWebImport built from its settings. A module flagged for zip download is read
 * straight from its URL into memory, capped in size, and returned as Base64. Any other module is
 * downloaded, checked for a pagination path, converted when not CSV, optionally trimmed of top
 * rows, and read back as a string of sample rows. Connector modules make the whole result a batch
 * response of string chunks; otherwise a single PREVIEW array is returned, and temporary files are
 * deleted in the finally block.
 */
package com.zoho.agent.datasource.web.task;

import com.zoho.agent.datasource.file.task.GetSampleFileCSVTask;
import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.web.WebDataSource;
import com.zoho.agent.datasource.web.WebModule;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCode;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.AgentBatchTaskResponse;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;
import com.zoho.web.connection.ZWebDefaultURLConnection;
import com.zoho.web.error.ZWebConnectorErrorCode;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.fileconversion.ZWebFileConversionMain;
import com.zoho.web.parameter.ZWebURLParameter;
import com.zoho.web.webimport.ZWebImport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSampleWebFileTask extends AbstractWebTask
{
    private static final Logger LOGGER = Logger.getLogger(GetSampleFileCSVTask.class.getName());

    public GetSampleWebFileTask(final AgentTaskMessage taskMessage)
    {
        super(taskMessage);
    }

    public GetSampleWebFileTask(final long agentId, final WebDataSource webDataSource) throws ZRAgentException{
        super(agentId, webDataSource);
    }
    public GetSampleWebFileTask(final long agentId, final long zsoId, final WebDataSource webDataSource) throws ZRAgentException
    {
        super(agentId, zsoId, webDataSource);
    }

    /**
     * Copies fileObj into a new file named by FileUtil.getCSVFileName, dropping the first
     * skipTopRows lines and keeping a bounded number after them. On any exception it logs and
     * returns null, and the caller then falls back to the unskipped file; an IOException thrown
     * while closing in the finally block still reaches the caller.
     */
    private static File getFileAfterSkipTopRows(File fileObj, int skipTopRows) throws IOException {
        FileWriter fw = null;FileReader fr = null;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try
        {
            File fileNewObj = new File(FileUtil.getCSVFileName());
            fw = new FileWriter(fileNewObj);
            fr = new FileReader(fileObj);
            reader = new BufferedReader(fr);
            writer = new BufferedWriter(fw);

            // A zero or negative count skips nothing. If the file has fewer lines than
            // skipTopRows, readLine just returns null, and the copy loop below writes an empty
            // file.
            if(skipTopRows != 0)
            {
                for(int j =0;j<skipTopRows;j++)
                {
                    reader.readLine();
                }
            }
            String curLine;
            int count=0;
            // count starts at 0 and the test is inclusive, so up to 52 + skipTopRows lines are
            // written. For example, skipTopRows 3 keeps at most 55 lines after the three skipped
            // ones.
            while((curLine = reader.readLine()) != null && count <= 51+skipTopRows)
            {
                writer.write(curLine + "\n");
                count++;
            }
            writer.flush();
            return fileNewObj;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while writing file with skipRows", e);
        }
        finally 
        {
            if(writer!=null)
            {
                writer.close();
            }
            if(reader!=null)
            {
                reader.close();
            }
            if(fr!=null)
            {
                fr.close();
            }
            if(fw!=null)
            {
                fw.close();
            }
        }
        return null;
    }

    /**
     * Splits finalstr into 500000-character pieces so a large sample can travel as several batch
     * entries. Every full piece is stored under respStrName, and the remainder goes in a last
     * object under FINALSTRING together with the status code, the connector marker and the
     * headers. For example, 1,200,000 characters give two 500,000-character entries and a final
     * 200,000-character one. An empty string gives a single entry with an empty FINALSTRING.
     */
    public JSONArray getBatchAsJsonArray(String finalstr,String respStrName,int code,Object headers) throws Exception
    {
        JSONArray jsonArr = new JSONArray();
        int finalStrLen = finalstr.length();
        int responsesize = 0;
        // The comparison is strict, so exactly 1,000,000 characters loop once and leave the second
        // 500,000 as the final piece rather than producing an empty final entry.
        while ((finalStrLen - responsesize) > 500000) 
        {
            String strbatch = finalstr.substring(responsesize, (responsesize + 500000));
            responsesize += 500000;
            JSONObject finalres = new JSONObject();
            finalres.put(respStrName, strbatch);
            jsonArr.put(finalres);
        }
        String strbatch = finalstr.substring(responsesize, finalStrLen);
        JSONObject finalres = new JSONObject();
        finalres.put("FINALSTRING", strbatch).put("Status_code", code).put("ISOPCONNECTOR", true).put("responseHeaders",headers);
        jsonArr.put(finalres);
        return jsonArr;
    }

    @Override
    protected AgentTaskResponse performTask()
    {
        WebDataSource webDataSource = this.getWebDataSource();
        JSONArray jsonArray = new JSONArray();
        File fileObj = null;
        File fileObjNew = null;
        String connectorName = null;
        // code stays 0 until a non-zip module finishes downloading, and it is also what the
        // ZWebConnectorException handler reports.
        int code = 0;
        try
        {
            JSONObject result ;
            result = new JSONObject();
            // Modules are handled in order and all append to jsonArray. connectorName is never
            // reset, so a single connector module switches the whole response to the batch form.
            for (final WebModule webModule : webDataSource.getWebModules())
            {
                result = new JSONObject();
                ZWebImport webImport;
                if(DBConstants.ISOPCONNECTOR.test(webModule.getDataSourceJsonObject()))
                {
                    boolean allowEmptyString=false;
                    connectorName = (String) webModule.getDataSourceJsonObject().get("OPCONNECTORNAME");
                    // Empty responses are accepted for the opm and apm connectors, and for
                    // CUSTOM_CONNECTOR only when isEmptyResponseAllowed is true. A missing
                    // OPCONNECTORNAME makes get throw, and the generic catch reports that as
                    // UNKNOWN_ERROR.
                    if((connectorName.equals("opm") || connectorName.equals("apm")) || (connectorName.equals("CUSTOM_CONNECTOR") && webModule.getDataSourceJsonObject().optBoolean("isEmptyResponseAllowed")))
                    {
                        allowEmptyString = true;
                    }
                    ZWebURLParameter[] parameter = webModule.getParameters();
                    // skipHostNameVerification and isPropertyFile default to false when absent.
                    // isStatusCodeNeeded is read with get, so it must be present. URLFILEMAXSIZE
                    // is parsed on every construction, and a missing property fails the task.
                    webImport = new ZWebImport(webModule.getURL(), webModule.getUrlMethod(), "SampleFile_" + ((System.nanoTime()) + "_" + UUID.randomUUID()), webModule.getFileType(), webModule.getFilepath(), webModule.getPayloadDetails(),Long.valueOf(AgentConstants.getAgentConfig().getProperty("URLFILEMAXSIZE")),new ZWebDefaultURLConnection(false, parameter, 60000, null,0L,0L),webModule.getZohoSkipTopRows(), webModule.getDataSourceJsonObject().has("skipHostNameVerification") && Boolean.parseBoolean(webModule.getDataSourceJsonObject().get("skipHostNameVerification").toString()),Boolean.parseBoolean(webModule.getDataSourceJsonObject().get("isStatusCodeNeeded").toString()),allowEmptyString, webModule.getDataSourceJsonObject().has("isPropertyFile") && Boolean.parseBoolean(webModule.getDataSourceJsonObject().get("isPropertyFile").toString()));

                }
                else {
                    // Plain web sources use the module's own connection object and pass false for
                    // all four connector flags.
                    webImport = new ZWebImport(webModule.getURL(), webModule.getUrlMethod(), "SampleFile_" + ((System.nanoTime()) + "_" + UUID.randomUUID()), webModule.getFileType(), webModule.getFilepath(), webModule.getPayloadDetails(),Long.valueOf(AgentConstants.getAgentConfig().getProperty("URLFILEMAXSIZE")),webModule.getConnectionObject(),webModule.getZohoSkipTopRows(),false,false,false,false);
                }


                // This path skips webImport.downloadFile and opens the URL directly with
                // java.net.URL, so module parameters and the connection object are not applied to
                // the request.
                if(DBConstants.ISOPCONNECTOR.test(webModule.getDataSourceJsonObject())  && webModule.getDataSourceJsonObject().has("isZipFileDownload") && Boolean.parseBoolean(webModule.getDataSourceJsonObject().get("isZipFileDownload").toString()))
                {
                    long maxFileSize = Long.valueOf(AgentConstants.getAgentConfig().getProperty("URLFILEMAXSIZE"));
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    try (InputStream input = new URL( webModule.getURL() ).openStream())
                    {
                        int bytesRead = 0;
                        long totalBytesRead = 0L;
                        byte[] buffer = new byte[2048];
                        while((bytesRead = input.read(buffer)) != -1)
                        {
                            totalBytesRead += bytesRead;
                            // The check runs before the buffer is written. With a limit of
                            // 10,000,000, the read that brings the total to 10,000,001 throws, and
                            // that IOException ends up as UNKNOWN_ERROR.
                            if(totalBytesRead > maxFileSize)
                            {
                                throw new IOException("Downloaded file exceeds the maximum allowed size of " + maxFileSize + " bytes");
                            }
                            byteArrayOutputStream.write(buffer, 0, bytesRead);
                        }
                    }
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    JSONObject finalres = new JSONObject();
                    // The bytes are Base64-encoded because a zip archive is binary and must fit in
                    // a JSON string.
                    finalres.put("FINALSTRING", Base64.getEncoder().encodeToString(byteArray)).put("Status_code", code).put("ISOPCONNECTOR", true).put("responseHeaders",webImport.getResponseHeaders());
                    jsonArray.put(finalres);
                }
                else {
                    String nextPageLink = webModule.getNextPagePathForPagination();
                    // Clears the trimmed file left by a previous module, so a stale file can't be
                    // picked as the sample source below.
                    FileUtil.deleteFileIfExists(fileObjNew);
                    fileObjNew = null;
                    ZWebFileConversionMain fileConversionObj = null;
                    fileObj = webImport.downloadFile();
                    // An empty pagination path is passed as null.
                    ZWebImport.checkNextPagePathForPagination(fileObj, (nextPageLink != null && !nextPageLink.isEmpty()) ? nextPageLink : null, webModule.getFileType());
                    // non-CSV files are converted before sampling
                    if (!webModule.getFileType().equalsIgnoreCase("CSV")) {
                        fileConversionObj = webModule.getFileConversionObject();
                        // A null retainColumns setting is treated as false.
                        fileObj = webImport.convertFile(fileConversionObj, fileObj, webModule.getRetainColumns() != null ? webModule.getRetainColumns() : false);
                        // Only converted files get the trimming copy. CSV downloads are read as
                        // they are.
                        if(webModule.getZohoSkipTopRows()!=0)
                        {
                            fileObjNew = getFileAfterSkipTopRows(fileObj, webModule.getZohoSkipTopRows());
                        }
                    }
                    code = webImport.getStatusCode();
                    // The row limit is SAMPLEROWSIZE plus skipTopRows; with SAMPLEROWSIZE 50 and
                    // two skipped rows, up to 52 rows are read. The trimmed file is preferred
                    // whenever one was made.
                    result.put("FILESTRING", FileUtil.getFileAsString((fileObjNew!= null)?fileObjNew.getAbsolutePath():fileObj.getAbsolutePath(), Integer.parseInt(AgentConstants.getAgentConfig().getProperty("SAMPLEROWSIZE")) + webModule.getZohoSkipTopRows(), true))
                            .put("REPORTSTABLENAME", (fileObjNew!= null)?fileObjNew.getName():fileObj.getName())
                            .put("RESPONSEHEADERS",webImport.getResponseHeaders());
                    // allowed nodes for JSON and XML
                    if (webModule.getFileType().equalsIgnoreCase("JSON") || webModule.getFileType().equalsIgnoreCase("XML")) {
                        // An empty array is used when no conversion object is available.
                        result.put("ALLOWEDNODES", fileConversionObj != null ? new JSONArray(fileConversionObj.getAllowedNodesList()) : new JSONArray());
                    }
                    if (connectorName != null) {
                        // Only the file string and headers reach the batch entries.
                        // REPORTSTABLENAME and ALLOWEDNODES stay behind in result.
                        jsonArray.putAll(getBatchAsJsonArray(result.getString("FILESTRING"), "FILESTRING", code, result.get("RESPONSEHEADERS")));
                    } else {
                        jsonArray.put(result);
                    }
                }
            }
            final SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
            // The SuccessTaskResponse built above is discarded on this path.
            if(connectorName!=null)
            {
                AgentBatchTaskResponse agentBatchTaskResponse = new AgentBatchTaskResponse(this, AgentTaskResponse.Status.SUCCESS);
                agentBatchTaskResponse.setBatchResponse(jsonArray);
                return agentBatchTaskResponse;
            }
            successTaskResponse.setResponse(new JSONObject().put("PREVIEW", jsonArray));
            return successTaskResponse;
        }
        catch (final ZRAgentException zr)
        {
            LOGGER.log(Level.SEVERE, "Error while Executing GetSampleWebFileTask", zr);
            return new FailureTaskResponse(this, zr);
        }
        catch(final ZWebConnectorException ze)
        {
            // Only the exception message is logged here, not the stack trace.
            LOGGER.log(Level.SEVERE,"Error while Executing GetSampleWebFileTask",ze.getMessage());
            final ZWebConnectorErrorCode connectorErrorCode = ze.getConnectorErrorCode();
            if (connectorErrorCode != null)
            {
                // The connector error is rewrapped as an agent error that carries the last
                // recorded status code.
                return new FailureTaskResponse(this, new ZRAgentException(new ZRAgentErrorCode(connectorErrorCode.errorCode, connectorErrorCode.errorName, connectorErrorCode.errorNameArgs, code), ze.valToReplace, ze));
            }
            return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, ze));
        }
        catch (final Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while Executing GetSampleWebFileTask", e);
            return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, e));
        }
        finally
        {
            // Runs on success and failure alike, but only the last module's downloaded and trimmed
            // files are still referenced here.
            FileUtil.deleteFileIfExists(fileObj,fileObjNew);
        }
    }
}
