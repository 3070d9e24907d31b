package com.zoho.fileparser.json;

import com.zoho.fileparser.FileParser;
import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;
import com.zoho.fileparser.json.denormalized.JSONDenormalizedParser;
import com.zoho.fileparser.json.denormalized.JSONNode;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVStrategy;

/**
 * Converts one JSON file to CSV through JSONDenormalizedParser. Settings are read only when
 * convertToCSV runs, so set them before that call.
 */
public class JsonFileParser implements FileParser {

    private static final Logger LOGGER = Logger.getLogger(JsonFileParser.class.getName());
    private final String sourceFilePath;
    private final Writer outputWriter;
    private final int rowsToProcess;
    /**
     * Null means no node filter: all nodes are passed on as allowed.
     */
    private List<String> jsonNodesToParse=null;
    private List<String> parsedJsonNodes=null;
    private List<JSONNode> listOfJSONNodes;
    private Boolean retainColumnNames=false;
    private Map jsonNodeToColumnNameMap=null;
    private CSVStrategy csvStrategy;
    /**
     * 104857600 bytes is 100 * 1024 * 1024. It is passed with every generateCSV call.
     */
    private long maxFileSize = 104857600; //100MB

    /**
     * Creates JSON Parser which holds the path of the JSON file that needs to be parsed.
     * To setup the parser use {@link #setJSONDataNodeMapSettings(Boolean, List, Map)} & {@link #setCSVStrategy(CSVStrategy)}
     * 
     * @param sourceFilePath is the absolute path of the JSON file that needs to be parsed.
     * @param outputWriter is the outputWriter.
     * @param rowsToProcess are the numbers of rows of CSV to extract in the output CSV file. To extract all rows specify -1.
     */
    public JsonFileParser(String sourceFilePath, Writer outputWriter, int rowsToProcess) {
        this.sourceFilePath = sourceFilePath;
        this.outputWriter = outputWriter;
        this.rowsToProcess = rowsToProcess;
        // The default strategy applies until setCSVStrategy replaces it.
        this.csvStrategy = CSVStrategy.DEFAULT_STRATEGY;
    }

    /**
     * Creates JSON Parser which holds the path of the JSON file that needs to be parsed.
     * To setup the parser use {@link #setJSONDataNodeMapSettings(Boolean, List, Map)} & {@link #setCSVStrategy(CSVStrategy)}
     * 
     * @param sourceFilePath path of the JSON file that needs to be parsed.
     * @param outputWriter is the outputWriter.
     */    
    public JsonFileParser(String sourceFilePath, Writer outputWriter) {
        // A rowsToProcess of -1 asks for every row.
        this(sourceFilePath, outputWriter, -1);
    }

    /**
     * Set all the CSV generation related settings.
     *
     * @param retainColNames Set this to true if you want to retain the exact field names present in your input JSON file. Else the nodes will be
     *               renamed with natural numbers as column headers, while the actual node names are represented in the response of {@link #getParsedJSONNodesAsList()}
     * @param allowedNodesList               A List of comma separated allowed nodes (names) for getting nodes to create CSV. Other nodes are ignored.
     *                               If null all nodes will be considered. For the arrays inside your JSON object, prefix the parent name
     *            followed by '.' operator and index position. Index positions start with 1.
     *            <br/>
     *            e.g. if you JSON is {"name":"ZFileParser","year":2023,"Authors":["C", "A",
     *            "B"],"childObj":{"child1":"Child1"}}. Then allowedNodesList for this would be ["name","year","childObj
     *            [>>].child1","Authors.1","Authors.2","Authors.3","rowID","parentRowID"]. To add rowID & parentRowID
     *            columns, make the last two nodes as rowID & parentRowID. Nested Objects can be represented inside []. The
     *            :[>>] represents a bond between the child node and the SubNodeList of parent object nodes. Every row under
     *            the parent object will be traversed and the desired child node if present will be added as value under the
     *            last row of that parent object instance. Refer the example:
     *            <br/>
     *            e.g. if you JSON is {"name":"ZFileParser","year":2023,"Authors":["C", "A",
     *            "B"],"childObj":{"child1":"Child1", "mulObj":["A","B","C","D"]}}. Then allowedNodesList for this would be ["name","year",
     *            "childObj[>>].mulObj.1","Authors.1","Authors.2","Authors.3","rowID","parentRowID"]. The output of this JSONNode would be
     *            name     year    child1  A       C A       B
     * @param nodeDispNameMap         A key-value Map for getting CSV headers of each node, given as a HashMap object. Null value if not present.
     */
    public void setJSONDataNodeMapSettings(Boolean retainColNames, List<String> allowedNodesList,
            Map nodeDispNameMap) {
        this.retainColumnNames = retainColNames;
        this.jsonNodesToParse = allowedNodesList;
        this.jsonNodeToColumnNameMap = nodeDispNameMap;
    }

    /**
     * Set a different CSV Strategy for the generated CSV.
     *
     * @param csvStrategy is object of CSVStrategy class which represents the CSV strategy for the file Generation.
     */
    public void setCSVStrategy(CSVStrategy csvStrategy) {
        this.csvStrategy = csvStrategy;
    }

    /**
     * This stays null until a convertToCSV call completes.
     */
    public List<JSONNode> getListOfJSONNodes() {
        return listOfJSONNodes;
    }

    private void setListOfJSONNodes(List<JSONNode> jsonNodes) {
        this.listOfJSONNodes = jsonNodes;
    }

    /**
     * This is null before the first successful conversion. Without retained column names, these
     * node names map to the numbered headers.
     */
    public List<String> getParsedJSONNodesAsList() {
        return this.parsedJsonNodes;
    }
    
    private void setParsedJSONNodesAsList(List<String> parsedJsonNodes) {
        this.parsedJsonNodes = parsedJsonNodes;
    }    
    
    /**
     * <p>
     * Set the maximum allowed size of file in bytes. Default is 100MB.
     * </p>
     *
     * @param maxFileSize is maxFileSize
     *
     */
    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    private void parseJSONAndWriteToCSV() {

        File inputFile = new File(sourceFilePath);

        try {
            parseJSONAndGenerateCSV(inputFile);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failure while parsing the JSON file", e);
            throw new ZFileParserException(ZFileParserErrorCodes.JSON_PARSER_FAILED, null, e, e.getMessage());
        }
    }


    private void parseJSONAndGenerateCSV(File jsonFile) throws Exception {
        JSONDenormalizedParser jsonParser = new JSONDenormalizedParser();
        jsonParser
                .generateCSV(jsonFile, this.outputWriter, this.retainColumnNames, jsonNodesToParse,
                jsonNodeToColumnNameMap, rowsToProcess, csvStrategy, maxFileSize);
        // These are copied only after generateCSV returns. If it fails, the getters keep their
        // earlier values.
        setListOfJSONNodes(jsonParser.getListOfJSONNodes());
        setParsedJSONNodesAsList(jsonParser.getJsonNodesAsString());
        
    }

    @Override
    public void convertToCSV() {
        parseJSONAndWriteToCSV();
    }

    @Override
    public void convertToJSON() throws Exception {
        // This always throws, because the input is already JSON.
        throw new IOException("File is Already in JSON format");
    }
}
