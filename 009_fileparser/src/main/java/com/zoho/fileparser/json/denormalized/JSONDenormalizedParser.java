/*
 * Turns JSON into CSV in two ways. getDataHolder loads a whole file, builds a table for each
 * end-node path, and joins the tables one by one through DataHolderUtil.merge, returning the final
 * columns and rows. generateCSV instead reads the file twice: a first JsonReader pass collects the
 * nodes, then a second reader parses one top-level value at a time and writes its rows straight to
 * the CSV printer, with the header before the first row. Both can narrow the columns to allowed
 * nodes given as JSON array strings, and both cap columns, rows or bytes.
 */
package com.zoho.fileparser.json.denormalized;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class JSONDenormalizedParser
{
    private static final Logger LOGGER = Logger.getLogger(JSONDenormalizedParser.class.getName());

    /**
     * Filled by getCompleteDataUsingGSON with the header's node strings and the nodes in column
     * order, for callers to read after generateCSV.
     */
    private List<String> jsonNodesAsString = new ArrayList<String>();
    private List<JSONNode> listOfJSONNodes = new ArrayList<JSONNode>();

    /**
     * Joins the file's lines without separators, so line breaks are dropped before org.json
     * converts the trimmed text to a JSONObject.
     */
    public static JSONObject getJSONObjFromXMLFile(File inputFile) throws Exception
    {
        BufferedReader br = new BufferedReader(new FileReader(inputFile));
        StringBuilder sb = new StringBuilder();
        String line = br.readLine();
        while (line != null)
        {
            sb.append(line);
            line = br.readLine();
        }
        br.close();
        String xmlString = sb.toString().trim();
        return XML.toJSONObject(xmlString);
    }

    /**
     * Writes the header and then every row with the default CSV strategy, flushing the buffered
     * wrapper even when a write fails. Returns the node strings in column order from writeHeader.
     */
    static ArrayList writeAsCSV(Writer writer, List<JSONNode> nodes, List<List<Comparable>> data, Boolean retainColNames, Map nodeDispNameMap) throws IOException
    {
        BufferedWriter bw = new BufferedWriter(writer);

        ArrayList<String> jsonNodeList;
        try
        {
            CSVPrinter csvprinter = new CSVPrinter(bw);
            csvprinter.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
            jsonNodeList = writeHeader(csvprinter,nodes,retainColNames,nodeDispNameMap);
            for (List row : data)
            {
                JSONDenormalizedParser.writeSingleRowAsCSV(csvprinter, row);
            }
        }
        finally
        {
            bw.flush();
        }
        return jsonNodeList;
    }

    /**
     * Column counts up to 1000 always pass; above that, maxCount decides. Example: a maxCount of
     * 500 lets 800 columns through but rejects 1200, reporting {500, 1200}; a maxCount of 2000
     * lets 1500 through.
     */
    protected static void checkAndThrowIfColCountExceeds(int cnt, int maxCount)
    {
        int maxCnt = 1000;
        if(cnt > maxCnt)
        {
            maxCnt = maxCount;
            if(cnt > maxCnt)
            {
                throw new ZFileParserException(ZFileParserErrorCodes.NUMBER_OF_FIELDS_EXCEEDS_SIZE, new Object[]{maxCnt,cnt}, null);
            }
        }
    }

    /**
     * A display name mapped from the node's string form wins. Otherwise retainColNames chooses
     * either the node's own key, renamed by getProperName to avoid clashing with display names, or
     * the dotted path from the root. Returns the node strings in column order.
     */
    protected static ArrayList writeHeader(CSVPrinter csvprinter, List<JSONNode> nodes,Boolean retainColNames,Map nodeDispNameMap) throws IOException
    {
        ArrayList<String> jsonNodeList = new ArrayList<String>();
        for (JSONNode node : nodes)
        {
            if(nodeDispNameMap != null && nodeDispNameMap.get(node.toString()) != null)
            {
                csvprinter.print((String)nodeDispNameMap.get(node.toString()));
            }
            else
            {
                if(retainColNames)
                {
                    String orgVal = node.getKey();
                    if(nodeDispNameMap != null && !nodeDispNameMap.isEmpty())
                    {
                        String value = getProperName(orgVal, nodeDispNameMap);
                        csvprinter.print(value);
                    }
                    else
                    {
                        csvprinter.print(orgVal);
                    }
                }
                else
                {
                    csvprinter.print(node.getWholeKey());
                }
            }
            jsonNodeList.add(node.toString());
        }
        csvprinter.println();
        return jsonNodeList;
    }

    /**
     * For each node on each allowed node's ancestor chain that has a grandparent, records its
     * parent, then drops any recorded node that is also some chain node's grandparent. Example:
     * for one allowed node with chain c, b, a, NULL_NODE, both b and a are recorded, and a and
     * NULL_NODE are removed, leaving b, the allowed node's parent.
     */
    protected static Set<JSONNode> findEndNodes(Set<JSONNode> allowedNodeList)
    {
        Map<JSONNode, JSONNode> endNodeMap = new HashMap();
        Set<JSONNode> toRemove = new HashSet();
        for (JSONNode jn : allowedNodeList)
        {
            for (JSONNode node : jn.getParentList())
            {
                if(node.getParent() != null && node.getParent().getParent() != null)
                {
                    endNodeMap.put(node.getParent(), node.getParent().getParent());
                    toRemove.add(node.getParent().getParent());
                }
            }
        }
        for (JSONNode jsonNode : toRemove)
        {
            endNodeMap.remove(jsonNode);
        }
        return (HashSet)new HashSet(endNodeMap.keySet()).clone();
    }

    private static Set<JSONNode> convertStringToNode(List allowedNodes) throws Exception
    {
        Set<JSONNode> allwdNodeList = new HashSet<>(allowedNodes.size());
        for (Object allowedNode : allowedNodes)
        {
            String nodeArr = (String) allowedNode;
            JSONNode jn = constructNodeFromVal(nodeArr);
            allwdNodeList.add(jn);
        }
        return allwdNodeList;
    }

    /**
     * Rebuilds a node chain from its toString form, starting at NULL_NODE; index 0 is skipped
     * because NULL_NODE fills the root's slot. Example: an array whose entries after the first are
     * "a" and "b" yields node b, whose parent is a, whose parent is NULL_NODE.
     */
    private static JSONNode constructNodeFromVal(String nodeJson) throws Exception
    {
        JSONArray jsonArray = new JSONArray(nodeJson);
        JSONNode parentNode = JSONNode.NULL_NODE;
        for (int i = 1; i < jsonArray.length(); i++)
        {
            parentNode = new JSONNode(jsonArray.getString(i),parentNode);
        }
        return parentNode;
    }

    protected static void writeSingleRowAsCSV(CSVPrinter csv, List<Comparable> row) throws IOException
    {

        for (Comparable comparable : row)
        {

            // Null cells are written as empty fields.
            String strVal = comparable == null ? "" : comparable.toString();
            csv.print(strVal);
        }
        csv.println();
    }

    /**
     * Appends 1, 2 and so on to the key until it matches no display name. Example: key "name" with
     * display names "name" and "name1" gives "name2".
     */
    private static String getProperName(String oldVal, Map nodeDispNameMap)
    {
        int count=0;
        ArrayList valList = new ArrayList(nodeDispNameMap.values());
        String newVal = oldVal;
        while(valList.contains(newVal))
        {
            count++;
            newVal = oldVal+count;
        }
        return newVal;
    }

    /**
     * Builds one table per end-node path and merges each into the first; the result is {nodes,
     * rows}. Paths whose filtered node list is null are skipped, and if none remain the parse
     * fails.
     */
    static Object[] getDataHolder(File jsonFile, List allowedNodes, int maxCount, Long maxAllowedLines) throws Exception
    {

        DataHolderUtil baseHolder = null;
        JSONNodeGenerator jr = new JSONNodeGenerator(jsonFile);

        jr.generateNodes();
        NodeFilterFileUtil nodeFilter = null;
        if(allowedNodes != null)
        {   Set<JSONNode> allowedNodeSet;
            allowedNodeSet = convertStringToNode(allowedNodes);
            nodeFilter = new NodeFilterFileUtil(allowedNodeSet);
        }

        List<LinkedHashSet<JSONNode>> paths = jr.getEndNodePath();

        for (LinkedHashSet<JSONNode> path : paths)
        {

            List<JSONNode> nodes = jr.getNodes(path);

            if(allowedNodes != null)
            {
                nodes = nodeFilter.getFilteredNodes(nodes,path);
            }

            if( nodes == null)
            {
                continue;
            }
            JSONNode endNode = nodes.get(nodes.size() - 1);
            // With a filter, the path and end node come from the last kept node: its ancestor
            // chain and its parent.
            if(allowedNodes != null)
            {
                path = endNode.getParentList();
                endNode = endNode.getParent();
            }
            JSONToCSVByNodes jcv = new JSONToCSVByNodes(nodes, path, endNode, jr.getRootJsonObj(), allowedNodes == null,false);

            jcv.readAndWrite();

            if (baseHolder == null)
            {
                baseHolder = new DataHolderUtil(jcv.list, nodes);
            }
            else
            {
                DataHolderUtil toMerge = new DataHolderUtil(jcv.list, nodes);
                baseHolder = baseHolder.merge(toMerge, maxCount, maxAllowedLines);
            }
        }
        if (baseHolder == null)
        {
            throw new ZFileParserException(ZFileParserErrorCodes.JSON_PARSER_FAILED);
        }
        return new Object[]{baseHolder.nodes, baseHolder.data};
    }

    public List<String> getJsonNodesAsString()
    {
        return jsonNodesAsString;
    }

    public List<JSONNode> getListOfJSONNodes()
    {
        return listOfJSONNodes;
    }

    /**
     * The first reader lets the streamer collect every node. The flags, pathList and a fresh
     * lenient reader are then set on the same streamer before getCompleteDataUsingGSON parses
     * values. Any exception is wrapped as JSON_PARSER_FAILED, and the reader is closed and the
     * output flushed either way.
     */
    public void generateCSV(File jsonFile, Writer outputWriter, Boolean retainColNames, List allowedNodes, Map nodeDispNameMap, int sampleRowCount, CSVStrategy csvStrategy, long maxFileSize) throws Exception
    {
        JsonReader jread = null;
        try
        {

            LOGGER.log(Level.INFO, "JsonFile Import:: Starting JSON Parse");
            jread = new JsonReader(new FileReader(jsonFile));

            JsonStreamerByGSON js = new JsonStreamerByGSON(jread);
            js.getParseFileAndGetNodes();

            js.isParsing = false;
            js.nodes_Generated = true;

            jread.close();

            jread = new JsonReader(new FileReader(jsonFile));
            js.jr = jread;
            js.jr.setLenient(true);
            js.pathList = null;
            LOGGER.log(Level.INFO, "JsonFile Import:: StreamingWay");

            getCompleteDataUsingGSON(allowedNodes, outputWriter, nodeDispNameMap, retainColNames, js, jread, sampleRowCount, csvStrategy, maxFileSize);

        }
        catch (Exception e)
        {
            LOGGER.log(Level.INFO, "Exception ::", e);
            throw new ZFileParserException(ZFileParserErrorCodes.JSON_PARSER_FAILED, null, e);
        }
        finally
        {
            if (jread != null)
            {
                jread.close();
            }
            outputWriter.flush();
        }
    }

    /**
     * Reads the top-level values one after another and writes rows for each object or array
     * through a JSONToCSVByNodes bound to the printer. Nulls are skipped and any other top-level
     * token aborts. It stops after sampleRowCount values unless that is -1, and fails once the
     * summed UTF-8 size of the parsed values reaches maxFileSize.
     */
    void getCompleteDataUsingGSON(List allowedNodes, Writer writer, Map nodeDispNameMap, boolean retColNames, JsonStreamerByGSON js, JsonReader jRead, int sampleRowCount, CSVStrategy csvStrategy, long maxFileSize) throws Exception
    {

        List<List<Comparable>> data = new ArrayList<>();

        boolean first_time = true;

        List<JSONNode> nodesList = null;
        boolean parseAll = (allowedNodes == null || allowedNodes.isEmpty());
        BufferedWriter bw = new BufferedWriter(writer);
        CSVPrinter csvPrinter = new CSVPrinter(bw);
        csvPrinter.setStrategy(csvStrategy);
        JSONToCSVByNodes jcv = null;
        int rowCount=0;
        long bytesWritten=0;
        try
        {
            while (jRead.hasNext())
            {
                Object next_json_object = null;
                JsonToken next_token = jRead.peek();

                if (JsonToken.BEGIN_ARRAY.equals(next_token))
                {
                    next_json_object = js.parseJsonArray(jRead, JSONNode.NULL_NODE, "", true);

                }
                else if (JsonToken.BEGIN_OBJECT.equals(next_token))
                {
                    next_json_object = js.parseJsonObject(jRead, JSONNode.NULL_NODE, "");
                }
                else if(JsonToken.NULL.equals(next_token))
                {
                    jRead.skipValue();
                }
                else
                {
                    LOGGER.log(Level.INFO, "JsonStreamImport:: non streamable as the file contains single object");
                    throw new ZFileParserException(ZFileParserErrorCodes.NON_STREAMABLE_JSON);
                }
                js.next_Object_Parsed = false;

                // Builds the column set from the nodes found in the first pass. This block reruns
                // for each leading null value, because first_time is cleared only once a row is
                // written.
                if (first_time)
                {
                    NodeFilterFileUtil nodeFilter = null;
                    if(!parseAll)
                    {    Set<JSONNode> allowedNodeSet;
                        allowedNodeSet = convertStringToNode(allowedNodes);
                        nodeFilter = new NodeFilterFileUtil(allowedNodeSet);
                    }

                    List<LinkedHashSet<JSONNode>> paths = js.getEndNodePath();
                    Iterator<LinkedHashSet<JSONNode>> ite = paths.iterator();


                    Set<JSONNode> endNodeSet = new HashSet<JSONNode>();
                    Set<JSONNode> nodesSet = new LinkedHashSet<JSONNode>();
                    List<LinkedHashSet<JSONNode>> invPaths = new ArrayList<>();
                    while (ite.hasNext())
                    {
                        LinkedHashSet<JSONNode> path = ite.next();
                        List<JSONNode> nodes = js.getNodes(path);
                        if(!parseAll)
                        {
                            nodes = nodeFilter.getFilteredNodes(nodes,path);
                        }
                        if( nodes == null)
                        {
                            continue;
                        }
                        JSONNode endNode = nodes.get(nodes.size() - 1);
                        if(!parseAll)
                        {
                            path = endNode.getParentList();
                            endNode = endNode.getParent();
                        }
                        invPaths.add(path);
                        nodesSet.addAll(nodes);
                        endNodeSet.add(endNode);
                    }

                    // Drops any end node that is an ancestor of another end node, so only the
                    // deepest stay. Example: end nodes a and a.b leave only a.b.
                    List<JSONNode> nodeToRmv = new ArrayList<>();
                    for (JSONNode node : endNodeSet)
                    {
                        JSONNode par = node.getParent();
                        while(par != null)
                        {
                            if(endNodeSet.contains(par))
                            {
                                nodeToRmv.add(par);
                            }
                            par = par.getParent();
                        }
                    }
                    nodeToRmv.forEach(endNodeSet::remove);

                    nodesList = new ArrayList<>(nodesSet);
                    listOfJSONNodes = new ArrayList<>(nodesList);
                    jcv = new JSONToCSVByNodes(nodesList, invPaths, endNodeSet, js.getRootJsonObj(), parseAll, true, csvPrinter);
                }

                if (next_json_object == null)
                {
                    continue;
                }
                rowCount++;
                // The same converter is reused for every value; only its root object changes.
                jcv.rootJSonObj = next_json_object;
                if (first_time)
                {
                    jsonNodesAsString = writeHeader(csvPrinter, nodesList, retColNames, nodeDispNameMap);
                    first_time = false;

                }
                jcv.readAndWrite();
                // Size is measured on the parsed value's string form, not on the bytes read from
                // the file.
                long dataSize = next_json_object.toString().getBytes("UTF-8").length;
                bytesWritten+=dataSize;
                // The sample check comes before the size check, so a sample run returns without
                // the size limit applying to its last value.
                if(sampleRowCount!=-1 && rowCount == sampleRowCount)
                {
                    return ;
                }
                if(bytesWritten >= maxFileSize)
                {
                    throw new IOException("File size exceeded the limit.");
                }
            }
        }
        catch (Exception e)
        {
            // Errors raised above, including NON_STREAMABLE_JSON and the size limit, reach the
            // caller wrapped as JSON_PARSER_FAILED.
            LOGGER.log(Level.INFO, "Exception ::", e);
            throw new ZFileParserException(ZFileParserErrorCodes.JSON_PARSER_FAILED, null, e);
        }
        finally
        {
            bw.flush();
        }
    }
}
