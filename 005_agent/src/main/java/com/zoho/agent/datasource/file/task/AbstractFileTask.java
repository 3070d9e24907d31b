/*
 * Base for agent tasks that work on a file data source. The first two constructors put the data
 * source JSON into the task message under FileConstants.FILEDATASOURCE and record its file type as
 * the filetype param. The third takes a message that already holds them, and getFileDataSource
 * rebuilds a FileDataSource from that entry on every call. getFileTypeFromPath lets subclasses
 * classify a local file by content type and extension.
 */
package com.zoho.agent.datasource.file.task;

import com.zoho.agent.datasource.file.FileConstants;
import com.zoho.agent.datasource.file.FileDataSource;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.intrface.AbstractAgentTask;
import com.zoho.agent.framework.task.intrface.AgentTask;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.Tika;

public abstract class AbstractFileTask extends AbstractAgentTask
{
	
	private static final Logger LOGGER = Logger.getLogger(AbstractFileTask.class.getName());
	
	public AbstractFileTask(long agentId, FileDataSource fileDataSource) 
	{
		super(agentId,AgentTask.TaskCategory.NORMAL_TASK);
		this.taskMessage.setJSONObject(FileConstants.FILEDATASOURCE,fileDataSource.getJSONObject());
	    this.taskMessage.setParam("filetype",fileDataSource.getFileCredential().getFileType());
	    
	}
	
    public AbstractFileTask(long agentId, long zsoId, FileDataSource fileDataSource) 
    {
        super(agentId,zsoId,AgentTask.TaskCategory.NORMAL_TASK);
        this.taskMessage.setJSONObject(FileConstants.FILEDATASOURCE,fileDataSource.getJSONObject());
        this.taskMessage.setParam("filetype",fileDataSource.getFileCredential().getFileType());
    }

    public AbstractFileTask(AgentTaskMessage taskMessage)
    {
        super(taskMessage);
    }
	
	public FileDataSource getFileDataSource()
	{
		// Needs a message that holds the FILEDATASOURCE entry, as set by the first two
		// constructors or carried in by the third.
		return new FileDataSource(this.taskMessage.getJsonObject(FileConstants.FILEDATASOURCE));
	}
	
	protected String getFileTypeFromPath(String filePath) throws Exception
	{
        String extensionName = new File(filePath).getName();
        String fileExtension = "";
        // The extension is kept only when the dot is neither first nor last: "data.avro" gives
        // "avro", while ".avro" and "data." give an empty string.
        int dotIndex = extensionName.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < extensionName.length()-1)
            {
              fileExtension = extensionName.substring(dotIndex + 1);
            }
        Tika tika = new Tika();
        // Tika inspects the file itself, so the path must name a readable file; an I/O failure
        // passes up to the caller.
        String mimeFileType = tika.detect(new File(filePath));
		String fileType;
		
		// Each result other than NONE matches a ModuleType constant name, and plain text is
		// treated as CSV.
		switch (mimeFileType) 
		{
				
				case "text/plain":
				case "text/csv":
				case "text/tab-separated-values":
				case "text/tsv":
				fileType =  "CSV";
				break;
				case "application/json":
				case "text/json":
				fileType =  "JSON";
				break;
				case "application/xml":
				case "text/xml":
				fileType =  "XML";
				break;
				case "application/vnd.ms-excel":
				case "application/x-tika-ooxml": 
				case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
				fileType =  "EXCEL";
				break;
	            case "text/html":
	            case "application/html":
				fileType =  "HTML";
				break;
				case "application/x-sas-data":
				case "application/x-spss-sav":
				case "application/octet-stream":
				// Generic binary detection: rely on the extension to tell Avro apart
				if(fileExtension.equalsIgnoreCase("AVRO"))
					fileType = "AVRO";
				else
				fileType =  "STATISTICAL";
				break;
				case "application/x-parquet":
				fileType =  "PARQUET";
				break;
				case "application/x-avro":
				fileType =  "AVRO";
				break;
				default:
				fileType =  "NONE";
				break;
	   }
		
	   // Unknown content types end here: the type and path are logged and the import stops with
	   // UNABLE_TO_DETECT_FILETYPE, a name that also has an entry in the FileConstants error map.
	   if(fileType.equals("NONE"))
	   {
	       LOGGER.log(Level.SEVERE, "Failed to identify filetype :: Mime File type :: {0} :: FilePath :: {1}", new Object[]{mimeFileType, filePath});
	       throw new ZRAgentException(ZRAgentErrorCodes.UNABLE_TO_DETECT_FILETYPE);
	   }
	   return fileType;
	}


    
}
