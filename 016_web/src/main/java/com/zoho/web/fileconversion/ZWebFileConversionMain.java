/*
 * Turns a JSON or XML file in a working folder into a CSV temp file in the same folder, handing
 * the CSV writing to ZWebFileConversion.generateCSV. Each public convert method records the output
 * prefix, builds a small map of output file details and calls getCSVFileFromJsonXml, which picks
 * the JSON or XML private overload. Those overloads create the temp file, run
 * fileConversionFromJsonToCsv, and delete the temp file if conversion fails. A run overwrites
 * csvFilePrefix, allowedNodesList and jsonNodesForPagination and applies the canDeleteFile rule,
 * so these fields reflect only the latest call on this instance.
 */
package com.zoho.web.fileconversion;

import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZWebFileConversionMain
{
    private static final Logger LOGGER = Logger.getLogger(ZWebFileConversionMain.class.getName());
    
    /**
     * Limits fixed at construction and passed unchanged into every conversion: allowedSizeForJSON,
     * maxColumnCount and maxAllowedLines go on to generateCSV, while maxFileSizeForJSON is checked
     * only on the JSON path, against the input file's byte length.
     */
    private final Long allowedSizeForJSON;
    private final Long maxFileSizeForJSON;
    private final int maxColumnCount;
    private final Long maxAllowedLines;

    /**
     * Replaced after each conversion by the list fileConversionFromJsonToCsv returns; the public
     * entry points pass no starting list, so it ends up as a fresh list holding what generateCSV
     * returned.
     */
    public List allowedNodesList;
    public ArrayList<JSONNode> jsonNodesForPagination;
    
    /**
     * Decides which file survives fileConversionFromJsonToCsv: true deletes the input file, false
     * deletes the generated CSV and keeps the input.
     */
    public boolean canDeleteFile = true;

    /**
     * Set from the fileName argument at the start of each public convert call and used as the temp
     * file prefix; File.createTempFile rejects a prefix shorter than three characters with
     * IllegalArgumentException.
     */
    private String csvFilePrefix;;
    
    public ZWebFileConversionMain(Long allowedSizeForJSON, Long maxFileSizeForJSON, int maxColumnCount, Long maxAllowedLines)
    {
        this.allowedSizeForJSON = allowedSizeForJSON;
        this.maxFileSizeForJSON = maxFileSizeForJSON;
        this.maxColumnCount = maxColumnCount;
        this.maxAllowedLines = maxAllowedLines;
    }
    
    private static void logOutputFileDetails(String outputFileName) {
        // Treats null, blank and the literal text "null" in any case as a missing name and only
        // logs it at SEVERE, without throwing.
        if(outputFileName == null || "null".equalsIgnoreCase(outputFileName) || outputFileName.trim().length() < 1) {
            LOGGER.log(Level.SEVERE, "OutPutFileName too small :: {0}",outputFileName);
        } else {
            LOGGER.log(Level.INFO, "OutPutFileName :: {0}",outputFileName);
        }
    }
    
    public void setCanDeleteFile(boolean canDeleteFile)
    {
        this.canDeleteFile = canDeleteFile;
    }

    public List getAllowedNodesList()
    {
        return allowedNodesList;
    }

    public void setAllowedNodesList(List allowedNodesList)
    {
        this.allowedNodesList = allowedNodesList;
    }

    public ArrayList<JSONNode> getJsonNodesForPagination()
    {
        return jsonNodesForPagination;
    }

    public void setJsonNodesForPagination(ArrayList<JSONNode> jsonNodesForPagination)
    {
        this.jsonNodesForPagination = jsonNodesForPagination;
    }

    public File convertJSONToCSV(String filePath, String jsonFileName, Boolean retainColNames, Map nodeDispNameMap, String fileName)
    {
        this.csvFilePrefix = fileName;
        try {
            File input = new File(filePath + jsonFileName);
            // File.length() returns 0 for a missing file, so a missing input passes this check and
            // fails later during conversion.
            checkIfJSONFileSizeExceeds(input.length());
            // The map carries prefix and suffix in, and getCSVFileFromJsonXml puts the created
            // file's name back under OutputFileName.
            HashMap<String, String> tempFileDetails = new HashMap<>();
            tempFileDetails.put("OutputFilePrefix", csvFilePrefix);
            tempFileDetails.put("OutputFileSuffix", ".csv");
            File outFile = getCSVFileFromJsonXml("JSON", jsonFileName, retainColNames, null, nodeDispNameMap, filePath, tempFileDetails, this.allowedSizeForJSON, this.maxColumnCount, this.maxAllowedLines);
            String outputFileName = tempFileDetails.get("OutputFileName");
            logOutputFileDetails(outputFileName);
            return outFile;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "JSON Parser failed", e);
            throw new ZWebConnectorException(ZWebConnectorError.JSON_PARSER_FAILED, null, e, new Object[]{null});
        }
    }
    
    public File convertXMLToCSV(String filePath, String xmlFileName, Map<String, String> nodeDispNameMap, boolean retColNames, String fileName)
    {
        this.csvFilePrefix = fileName;
        try {
            File input = new File(filePath + xmlFileName);
            // This parse only screens out unreadable or empty XML; its result is dropped, and the
            // private overload parses the file again for the conversion.
            JSONObject jsonObj = ZWebFileConversion.getJSONObjFromXMLFile(input);
            if (jsonObj == null || jsonObj.length() == 0) {
                throw new RuntimeException("Not a proper XML input");
            }
            HashMap<String, String> tempFileDetails = new HashMap<>();
            tempFileDetails.put("OutputFilePrefix", this.csvFilePrefix);
            tempFileDetails.put("OutputFileSuffix", ".csv");
            File outFile = getCSVFileFromJsonXml("XML", xmlFileName, retColNames, null, nodeDispNameMap, filePath, tempFileDetails, this.allowedSizeForJSON, this.maxColumnCount, this.maxAllowedLines);
            String outputFileName = tempFileDetails.get("OutputFileName");
            logOutputFileDetails(outputFileName);
            return outFile;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "XML Parser failed", e);
            throw new ZWebConnectorException(ZWebConnectorError.XML_PARSER_FAILED, null, e, new Object[]{null});
        }
    }

    private void checkIfJSONFileSizeExceeds(long fileLength)
    {
        if (fileLength > this.maxFileSizeForJSON) {
            // Integer division truncates the size shown in the message: a limit of 15728640 bytes
            // reports 15. A file exactly at the limit is accepted.
            long sizeMB = this.maxFileSizeForJSON / (1024 * 1024);
            throw new ZWebConnectorException(ZWebConnectorError.JSON_FILE_SIZE_EXCEEDS, new Object[]
            {
                sizeMB
            }, null, new Object[]
            {
                null
            });
        }
    }

    File getCSVFileFromJsonXml(String fileType, String inputFileName, Boolean retainColNames, List allowedNodes, Map nodeDispNameMap, String filePath, HashMap<String, String> tempFileDetails,
            long allowedSize, int maxColumnCount, Long maxAllowedLines)
            throws Exception
    {
        try
        {
            boolean isXML = fileType.equals("XML");
            // The callers in this class pass null, so a new list is created here;
            // fileConversionFromJsonToCsv later clears and refills whichever list is used.
            allowedNodes = allowedNodes != null ? allowedNodes : new ArrayList();
            String outputFilePrefix = tempFileDetails.get("OutputFilePrefix");
            String outputFileSuffix = tempFileDetails.get("OutputFileSuffix");
            File outputFile;
            if("JSON".equals(fileType))
            {
                outputFile = convertJSONToCSV(retainColNames, allowedNodes, nodeDispNameMap, maxColumnCount, allowedSize, maxAllowedLines, inputFileName, outputFilePrefix, outputFileSuffix, filePath);
            } else {
                outputFile = convertXMLToCSV(retainColNames, allowedNodes, nodeDispNameMap, maxColumnCount, allowedSize, isXML, maxAllowedLines, inputFileName, outputFilePrefix, outputFileSuffix, filePath);
            }
            tempFileDetails.put("OutputFileName", outputFile.getName());
            return outputFile;
        }
        catch (ZWebConnectorException err) {
            // Errors coded 7208 and 7207 are replaced by new field-count and import-line
            // exceptions built without the original; other connector errors are rethrown as they
            // are, and other exception types are not caught here.
            if (err.errCode.errorCode == 7208) {
                throw new ZWebConnectorException(ZWebConnectorError.NUMBER_OF_FIELDS_EXCEEDS_SIZE);
            }
            if (err.errCode.errorCode == 7207) {
                throw new ZWebConnectorException(ZWebConnectorError.FILE_EXCEEDS_IMPORT_LINES);
            }
            throw err;
        }
    }

    private File convertJSONToCSV(Boolean retainColNames, List<String> allowedNodes, Map nodeDispNameMap, int maxColumnCount, long allowedSize, Long maxAllowedLines,
            String inputFileName, String outputFilePrefix, String outputFileSuffix, String filePath) throws Exception {
        
        long startTime = System.currentTimeMillis();
        File inputFile = new File(filePath + inputFileName);
        // The CSV is created before any parsing, in the input's own folder, with a name made of
        // prefix, a random part and suffix, so it exists even if parsing then fails.
        File outputFile = File.createTempFile(outputFilePrefix, outputFileSuffix, new File(filePath));
        try {
            setAllowedNodesList(fileConversionFromJsonToCsv(retainColNames, allowedNodes, nodeDispNameMap, maxColumnCount, allowedSize, false, maxAllowedLines, inputFile, outputFile, null));
            ZWebFileConversion.calculateElapsedTimeForParsing(startTime, "JSON");
            return outputFile;
        } catch (Exception e) {
            // A failed conversion removes the partly written CSV before rethrowing, so no partial
            // output stays in the folder.
            if (outputFile != null) {
                outputFile.delete();
            }
            throw e;
        }
    }

    private File convertXMLToCSV(Boolean retainColNames, List<String> allowedNodes, Map nodeDispNameMap, int maxColumnCount, long allowedSize, Boolean isXML, Long maxAllowedLines,
            String inputFileName, String outputFilePrefix, String outputFileSuffix, String filePath) throws Exception {
        
        long startTime = System.currentTimeMillis();
        File inputFile = new File(filePath + inputFileName);
        File outputFile = File.createTempFile(outputFilePrefix, outputFileSuffix, new File(filePath));
        try {
            JSONObject jsonObj = ZWebFileConversion.getJSONObjFromXMLFile(inputFile);
            if (jsonObj == null || jsonObj.length() == 0) {
                throw new RuntimeException("Not a proper XML input");
            }
            // Unlike the JSON path, which passes null, the parsed XML object is handed on so
            // generateCSV receives the XML in JSON form.
            setAllowedNodesList(fileConversionFromJsonToCsv(retainColNames, allowedNodes, nodeDispNameMap, maxColumnCount, allowedSize, isXML, maxAllowedLines, inputFile, outputFile, jsonObj));
            ZWebFileConversion.calculateElapsedTimeForParsing(startTime, "XML");
            return outputFile;
        } catch (Exception e) {
            if (outputFile != null) {
                outputFile.delete();
            }
            throw e;
        }
    }

    List fileConversionFromJsonToCsv(Boolean retainColNames, List<String> allowedNodes, Map nodeDispNameMap, int maxColumnCount, long allowedSize, Boolean isXML,
                                            Long maxAllowedLines, File inputFile, File outputFile, JSONObject jsonObj)
            throws Exception
    {
        ZWebFileConversion convObj = new ZWebFileConversion();
        // Copying the result before allowedNodes.clear() keeps it intact even if generateCSV
        // returns the very list it was given.
        ArrayList<String> retrievedAllowedNodes = new ArrayList(convObj.generateCSV(inputFile, outputFile, retainColNames, allowedNodes, nodeDispNameMap, jsonObj, allowedSize, isXML,
                maxColumnCount, maxAllowedLines));
        setJsonNodesForPagination(convObj.jsonNodesListForPagination);
        // The list passed in is refilled in place, so the list received and the list returned are
        // the same object.
        allowedNodes.clear();
        allowedNodes.addAll(retrievedAllowedNodes);
     
        // Runs only after a successful conversion; with canDeleteFile false the CSV is deleted
        // instead and the input kept, while the caller still receives the CSV's File.
        if((inputFile != null) && canDeleteFile)
        {
            inputFile.delete(); 
        }
        if((outputFile != null) && !canDeleteFile)
        {
            outputFile.delete(); 
        }
        
        return allowedNodes;
    }

}
