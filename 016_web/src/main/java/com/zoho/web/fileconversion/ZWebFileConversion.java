package com.zoho.web.fileconversion;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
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

public class ZWebFileConversion {

	private static final Logger LOGGER = Logger.getLogger(ZWebFileConversion.class.getName());
	
	public ArrayList<JSONNode> jsonNodesListForPagination;
	public HashMap<String, List> nodesMap = new HashMap<>();
	
	/**
	 * Calculating and logging the total time of execution while parsing the file.
	 * @param begin -> the time of starting of execution.
	 * @param fileType -> Type of the file imported
	 */
	static void calculateElapsedTimeForParsing(long begin, String fileType) {

		long end = System.currentTimeMillis(); // The end time of the parsing of file is recorded.

		// Integer division truncates, so 1999 ms counts as 1 second and lands in the first branch,
		// and 5999 ms counts as 5 and lands in the two-to-five branch.
		long totalTimeOfExecution = ((end - begin) / 1000); // After parsing is completed the start time is subtracted
															// from the end time to get the total time of execution.

		if (totalTimeOfExecution < 2) {
			LOGGER.log(Level.SEVERE, "File Parsing : The file type is : {0} and the total time of execution is less than two seconds .. The elapsed time is : {1} seconds.", new Object[]{fileType, totalTimeOfExecution});
		} else if (totalTimeOfExecution <= 5) {
			LOGGER.log(Level.SEVERE, "File Parsing : The file type is : {0} and the total time of execution is between two and five seconds .. The elapsed time is : {1} seconds.", new Object[]{fileType, totalTimeOfExecution});
		} else if (totalTimeOfExecution <= 10) {
			LOGGER.log(Level.SEVERE, "File Parsing : The file type is : {0} and the total time of execution is between five and ten seconds .. The elapsed time is : {1} seconds.", new Object[]{fileType, totalTimeOfExecution});
		} else {
			LOGGER.log(Level.SEVERE, "File Parsing : The file type is : {0} and the total time of execution is more than ten seconds .. The elapsed time is : {1} seconds.", new Object[]{fileType, totalTimeOfExecution});
		}
	}


	/**
	 * to get JSONObject for xml file is passed as File object
	 * @param inputFile -> The XML file to be converted to JSONObject
	 * @return JSONObject -> JSONObject of given XML file is returned
	 * @throws Exception
	 */
	public static JSONObject getJSONObjFromXMLFile(File inputFile) throws Exception{

		BufferedReader br = new BufferedReader(new FileReader(inputFile));
		StringBuilder sb = new StringBuilder();
		String str = br.readLine();
		while (str != null) {
			sb.append(str);
			str = br.readLine();
		}
		br.close();

		// readLine drops line terminators and lines are joined with nothing between them, so text
		// split across lines is run together.
		String xmlString = sb.toString().trim();
		JSONObject jsonObj = XML.toJSONObject(xmlString);
		return jsonObj;
	}

	/**
	 * Writes the given JSON nodes and its data to a CSV file
	 * @param writer -> Writer Object for writing in CSV
	 * @param nodes -> The set of nodes to which data need to be parsed.
	 * @param data -> The data for the nodes to be parsed.
	 * @param retainColNames -> Specifies whether or not column names should be 
	 * retained in its original form.
	 * @param nodeDispNameMap -> Display names for the nodes, if any.
	 * @throws IOException -> Exception throw by the writer if any IO exception found
	 * while writing in csv.
	 */
	static ArrayList writeAsCSV(final Writer writer, final List<JSONNode> nodes, final List<List<Comparable>> data,
			Boolean retainColNames, Map nodeDispNameMap) throws IOException {

		// The given writer is only flushed, never closed; the caller owns it.
		final BufferedWriter bw = new BufferedWriter(writer);
		ArrayList<String> JSONNodeList;
		try {
			final CSVPrinter csvprinter = new CSVPrinter(bw);
			csvprinter.setStrategy(CSVStrategy.DEFAULT_STRATEGY);

			// Writing the headers now.
			JSONNodeList = writeHeader(csvprinter, nodes, retainColNames, nodeDispNameMap);

			// Now, writing the data after the headers.
			for (final List row : data) {
				writeSingleRowAsCSV(csvprinter, row);
			}
		} finally {
			// Flushing in finally pushes the buffered rows to the writer even when printing fails
			// midway.
			bw.flush();
		}
		return JSONNodeList;
	}

	/**
	 * The effective limit is the larger of 1000 and maxCount, so a maxCount below 1000 never
	 * applies. With maxCount 500, a count of 800 passes; with maxCount 2000, 1500 passes and 2500
	 * throws.
	 */
	protected static void checkAndThrowIfColCountExceeds(int cnt, int maxCount) {
		int maxCnt = 1000;
		if(cnt > maxCnt) {
			maxCnt = maxCount;
			if(cnt > maxCnt) {
				throw new ZWebConnectorException(ZWebConnectorError.NUMBER_OF_FIELDS_EXCEEDS_SIZE, cnt);
			}
		}
	}
	/**
	 * Writes the column headers for the csv file.
	 * @param csvprinter -> The CSVPrinter object
	 * @param nodes -> The set of nodes for which the headers have to be written.
	 */
	protected static ArrayList writeHeader(final CSVPrinter csvprinter, final List<JSONNode> nodes, 
			Boolean retainColNames, Map nodeDispNameMap) {

		// Writing the headers now.
		ArrayList<String> jsonNodeList = new ArrayList<>();
		for (final JSONNode node : nodes) {
			// The display name keyed by the node's string form wins. Otherwise, when
			// retainColNames is set, the plain key is used, renamed if needed so it cannot clash
			// with a display name. Otherwise the whole key is used.
			if(nodeDispNameMap != null && nodeDispNameMap.get(node.toString()) != null) {
				csvprinter.print((String) nodeDispNameMap.get(node.toString()));
			}
			else {
				if(retainColNames) {
					String orgVal = node.getKey();
					if(nodeDispNameMap != null && !nodeDispNameMap.isEmpty()) {
						String value = getProperName(orgVal, nodeDispNameMap);
						csvprinter.print(value);
					}
					else {
						csvprinter.print(orgVal);
					}
				}
				else {
					csvprinter.print(node.getWholeKey());
				}
			}
			// Records node identities in column order, whatever header text was printed.
			jsonNodeList.add(node.toString());
		}

		csvprinter.println();
		return jsonNodeList;
	}    

	/**
	 * Maps each grandparent of a node to the grandparent's own parent, then drops every key that
	 * is itself some node's grandparent's parent. Only the deepest such levels remain.
	 */
	protected static Set<JSONNode> findEndNodes(final Set<JSONNode> allowedNodeList) {
		final Map<JSONNode, JSONNode> endNodeMap = new HashMap<>();
		Set<JSONNode> toRemove = new HashSet<>();
		for (final JSONNode jn : allowedNodeList) {
			for (final JSONNode node : jn.getParentList()) {
				if (node.getParent() != null && node.getParent().getParent() != null) {
					endNodeMap.put(node.getParent(), node.getParent().getParent());
					toRemove.add(node.getParent().getParent());
				}
			}
		}
		for (final JSONNode jsonNode : toRemove) {
			endNodeMap.remove(jsonNode);
		}
		return (HashSet) (new HashSet<>(endNodeMap.keySet())).clone();
	}

	private static Set<JSONNode> convertStringToNode(final List allowedNodes) throws Exception {

		final Set<JSONNode> allwdNodeList = new HashSet<>(allowedNodes.size());
		for (final Object allowedNode : allowedNodes) {
			JSONNode jn = constructNodeFromVal((String) allowedNode);
			allwdNodeList.add(jn);
		}
		return allwdNodeList;
	}

	private static JSONNode constructNodeFromVal(final String str) throws Exception {
		JSONArray ja = new JSONArray(str);
		JSONNode parentNode = JSONNode.NULL_NODE;
		// Index 0 is skipped; the remaining entries form a chain below NULL_NODE, each the parent
		// of the next. For ["x","a","b"] the result is b, whose parent is a.
		for (int i = 1; i < ja.length(); i++) {
			parentNode = new JSONNode(ja.getString(i), parentNode);
		}
		return parentNode;
	}

	/**
	 * Writes a single row of data to the csv file.
	 * @param csv -> The CSVPrinter object.
	 * @param row -> The data in the row to be written.
	 */
	protected static void writeSingleRowAsCSV(final CSVPrinter csv, final List<Comparable> row) {

		for (final Comparable comparable : row) {
			// A null becomes an empty cell, so the row keeps its column count.
			final String strVal = comparable == null ? "" : comparable.toString();
			csv.print(strVal);
		}
		csv.println();  // Marks the end of a row.
	}

	/**
	 * Appends an increasing counter until the name no longer matches any display name. If "id" and
	 * "id1" are both display names, the result is "id2". An unclashing name comes back unchanged.
	 */
	private static String getProperName(String oldVal, Map nodeDispNameMap) {
		int count = 0;
		String newVal;
		ArrayList valList = new ArrayList<>(nodeDispNameMap.values());
		newVal = oldVal;
		while(valList.contains(newVal)) {
			newVal = oldVal + ++count;
		}
		return newVal;
	}

	static Object[] getDataHolder(final File jsonFile, final List allowedNodes, int maxCount, final Long maxAllowedLines) throws Exception {
		DataHolderUtil baseHolder = null;
		final JSONNodeGenerator jr = new JSONNodeGenerator(jsonFile);
		jr.generateNodes();
		NodeFilterFileUtil nodeFilter = null;
		if (allowedNodes != null) {
			final Set<JSONNode> allowedNodeSet = convertStringToNode(allowedNodes);
			nodeFilter = new NodeFilterFileUtil(allowedNodeSet);
		}

		final List<LinkedHashSet<JSONNode>> paths = jr.getEndNodePath();
		for (LinkedHashSet<JSONNode> path : paths) {
			List<JSONNode> nodes = jr.getNodes(path);
			if (allowedNodes != null) {
				nodes = nodeFilter.getFilteredNodes(nodes, path);
			}
			if(nodes == null) {
				continue;
			}
			JSONNode endNode = nodes.get(nodes.size() - 1);

			// With a filter, rows are taken at the parent of the last kept node, and the path
			// becomes that node's parent list.
			if (allowedNodes != null) {
				path = endNode.getParentList();
				endNode = endNode.getParent();
			}
			final JSONToCSVByNodes jcv = new JSONToCSVByNodes(nodes, path, endNode, jr.getRootJsonObj(), allowedNodes == null, false);
			jcv.readAndWrite();

			if (baseHolder == null) {
				baseHolder = new DataHolderUtil(jcv.list, nodes);
			} else {
				final DataHolderUtil toMerge = new DataHolderUtil(jcv.list, nodes);
				baseHolder = baseHolder.merge(toMerge, maxCount, maxAllowedLines);
			}
		}
		// Reached when there were no paths or the filter dropped every one.
		if (baseHolder == null) {
			throw new ZWebConnectorException(ZWebConnectorError.JSON_PARSER_FAILED);
		}

		return new Object[]{baseHolder.nodes, baseHolder.data};
	}

	/**
	 * Converts a json file to a csv file.
	 * @param jsonFile -> The json file which needs to be parsed.
	 * @param csvFile -> The csv file in which data needs to be written.
	 * @throws Exception -> If any error occurs during reading and writing.
	 */
	ArrayList generateCSV(final File jsonFile, File csvFile, final Boolean retainColNames, List allowedNodes, 
			Map nodeDispNameMap, JSONObject jsonObj, long allowedSize, Boolean isXML, int maxCount, Long maxAllowedLines) throws Exception {
		LOGGER.log(Level.INFO, "Allowed file size for xml/json import: {0} ", new Object[]{allowedSize});
		FileWriter fw;
		// A positive size selects the size-limited writer; zero or less writes without a limit.
		if(allowedSize > 0) {
			fw = new SizeLimitedFileWriterForFiles(csvFile, allowedSize,isXML);
		}else {
			fw = new FileWriter(csvFile);
		}
		ArrayList jsonNodeList = null;
		try {
			// Without a preparsed object, streaming is tried first. A given object always takes
			// the non-streaming path.
			if(jsonObj == null)
			{
				JsonReader jread = new JsonReader(new FileReader(jsonFile));
				final JsonStreamerByGSON js = new JsonStreamerByGSON(jread);
				try
				{
					jsonNodeList = getCompleteDataUsingGSON(jsonFile, allowedNodes, fw, nodeDispNameMap, retainColNames,jsonObj, js, jread, maxCount);
					LOGGER.log(Level.INFO, "JsonFile Import:: StreamingWay");
				}
				catch (ZWebConnectorException exception)
				{
					// Streaming has already written part of the CSV, so the writer is reopened on
					// the same file, which truncates it before the non-streaming pass writes
					// everything again.
					if (exception.errCode.equals(ZWebConnectorError.NON_STREAMABLE_JSON)) {
						fw.close();
						fw = allowedSize > 0 ? new SizeLimitedFileWriterForFiles(csvFile, allowedSize, isXML) : new FileWriter(csvFile);
						jsonNodeList = generateCSVInOldImpl(jsonFile, fw, retainColNames, allowedNodes, nodeDispNameMap, jsonObj, maxCount, maxAllowedLines);
						LOGGER.log(Level.INFO, "JsonFile Import:: FallBack to NonStreamingWay");

					} else if (exception.errCode.equals(ZWebConnectorError.NON_STREAMABLE_JSON_DUE_TO_NEW_COLUMN)) {
						// A value brought a column that was not in the header already written. The
						// output is truncated, and the whole file is parsed to collect every node.
						// The reader is then reopened from the start and streaming is rerun with
						// the full node set.
						fw.close();
						fw = allowedSize > 0 ? new SizeLimitedFileWriterForFiles(csvFile, allowedSize, isXML) : new FileWriter(csvFile);
						js.getParseFileAndGetNodes();
						js.isParsing = false;
						js.nodes_Generated = true;
						jread.close();

						// This replaces jread, so the finally below closes this new reader; the
						// first one was closed just above.
						jread = new JsonReader(new FileReader(jsonFile));
						js.jr = jread;
						js.jr.setLenient(true);
						js.pathList = null;
						jsonNodeList = getCompleteDataUsingGSON(jsonFile, allowedNodes, fw, nodeDispNameMap, retainColNames,jsonObj, js, jread, maxCount);
					} else {
						throw exception;
					}
				}
				finally
				{
					jread.close();
				}
			} else {
				LOGGER.log(Level.INFO, "JsonFile Import:: NonStreamingWay");
				jsonNodeList = generateCSVInOldImpl(jsonFile, fw, retainColNames, allowedNodes, nodeDispNameMap, jsonObj, maxCount, maxAllowedLines);

			}
		} finally {
			fw.flush();
			fw.close();
		}
		return jsonNodeList;
	}


	/** Converting a file to a list of nodes and a 2D list which contains its data.
	 * @param jsonFile -> The json file which needs to be parsed.
	 * @return -> An array of the list of nodes, a 2D list for the data and the list of header node names.
	 * @throws Exception -> If any error occurs during reading and writing. 
	 */
	@SuppressWarnings("resource")
	protected Object[] getCompleteData(final File jsonFile, final List allowedNodes, final FileWriter writer, Map nodeDispNameMap, boolean retColNames, JSONObject jsonObj, int maxCount) throws Exception {
		ArrayList<String> JSONNodeList = new ArrayList<>();
		final JSONNodeGenerator jr;
		if(jsonObj == null) {
			jr =  new JSONNodeGenerator(jsonFile);
			jr.generateNodes();
		}
		else {
			jr = new JSONNodeGenerator(jsonObj);
		}
		NodeFilterFileUtil nodeFilter = null;
		final boolean parseAll = allowedNodes == null || allowedNodes.size() == 0;
		if (!parseAll) {
			final Set<JSONNode> allowedNodeSet = convertStringToNode(allowedNodes);
			nodeFilter = new NodeFilterFileUtil(allowedNodeSet);
		}

		final List<LinkedHashSet<JSONNode>> paths = jr.getEndNodePath();
		final Iterator<LinkedHashSet<JSONNode>> ite = paths.iterator();
		final Set<JSONNode> endNodeSet = new HashSet<>();
		// Insertion order dedups nodes shared between paths and fixes the column order by first
		// appearance.
		final Set<JSONNode> nodesSet = new LinkedHashSet<>();
		final List<LinkedHashSet<JSONNode>> invPaths = new ArrayList<>();
		while (ite.hasNext()) {
			LinkedHashSet<JSONNode> path = ite.next();
			List<JSONNode> nodes = jr.getNodes(path);  
			if (!parseAll) {
				nodes = nodeFilter.getFilteredNodes(nodes, path);
			}
			if(nodes == null) continue;
			JSONNode endNode = nodes.get(nodes.size() - 1);
			if (!parseAll) {
				path = endNode.getParentList();
				endNode = endNode.getParent();
			}
			invPaths.add(path);
			nodesSet.addAll(nodes);
			endNodeSet.add(endNode);
		}
		
		checkAndThrowIfColCountExceeds(nodesSet.size(), maxCount);
		
		// An end node that is an ancestor of another end node is removed, so only the deepest end
		// nodes remain and nested levels do not also produce rows of their own.
		final List<JSONNode> nodeToRmv = new ArrayList<>();
		for (final JSONNode node : endNodeSet) {
			JSONNode par = node.getParent();
			while (par != null) {
				if (endNodeSet.contains(par)) {
					nodeToRmv.add(par);
				}
				par = par.getParent();
			}
		}
		nodeToRmv.forEach(endNodeSet::remove);
		final List<JSONNode> nodesList = new ArrayList<>(nodesSet);
		// A separate copy, so later changes to nodesList do not reach this field.
		this.jsonNodesListForPagination =  new ArrayList<>(nodesList);

		List<List<Comparable>> data = null;

		BufferedWriter bw = null;
		try {
			// Without a writer nothing is written. The returned data is then null and the header
			// list is empty.
			if (writer != null) {
				bw = new BufferedWriter(writer);
				final CSVPrinter csvPrinter = new CSVPrinter(bw);
				csvPrinter.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
				final JSONToCSVByNodes jcv = new JSONToCSVByNodes(nodesList, invPaths, endNodeSet, jr.getRootJsonObj(), parseAll, true, csvPrinter);
				// The header must go out before readAndWrite prints rows through the same printer.
				JSONNodeList = writeHeader(csvPrinter, nodesList, retColNames, nodeDispNameMap);
				jcv.readAndWrite();
				data = jcv.list;
			}
		} finally {
			if (bw != null) {
				bw.flush();
			}
		}
		
		return new Object[]{nodesList, data, JSONNodeList};
	}
	
	@SuppressWarnings("resource") // The wrapped writer is closed by the caller
	ArrayList getCompleteDataUsingGSON(final File jsonFile, final List allowedNodes, FileWriter writer, Map nodeDispNameMap, boolean retColNames, JSONObject jsonObj, JsonStreamerByGSON js, JsonReader jRead, int maxCount) throws Exception {

		ArrayList<String> jsonNodeList = new ArrayList<>();
		boolean first_time = true;	
		List<JSONNode> nodesList = null;

		final boolean parseAll = allowedNodes == null || allowedNodes.size() == 0;

		BufferedWriter bw =  new BufferedWriter(writer);
		CSVPrinter csvPrinter = new CSVPrinter(bw);		
		csvPrinter.setStrategy(CSVStrategy.DEFAULT_STRATEGY);
		JSONToCSVByNodes jcv = null;


		try
		{
			while(jRead.hasNext())
			{
				JsonToken next_token = jRead.peek();
				Object next_json_object;

				if (JsonToken.BEGIN_ARRAY.equals(next_token)) 
				{
					next_json_object = js.parseJsonArray(jRead,JSONNode.NULL_NODE,"",true);
				}
				else if( JsonToken.BEGIN_OBJECT.equals(next_token))
				{	 
					next_json_object = js.parseJsonObject(jRead,JSONNode.NULL_NODE,"");	
				}
				else if( JsonToken.NULL.equals(next_token))
				{
					jRead.skipValue();
					next_json_object = null;	
				}
				else 
				{
					// A top-level scalar cannot be streamed as records; the caller catches this
					// code and falls back to the non-streaming path.
					LOGGER.log(Level.INFO, "JsonStreamImport:: non streamable as the file contains single object");
					throw new ZWebConnectorException(ZWebConnectorError.NON_STREAMABLE_JSON);
				}

				js.next_Object_Parsed = false;

				// A parser still in parsing mode after a value means that value added nodes
				// unknown to the header, so streaming cannot continue.
				if(js.isParsing)
				{
					throw new ZWebConnectorException(ZWebConnectorError.NON_STREAMABLE_JSON_DUE_TO_NEW_COLUMN);
				}

				// The node set is built from what the streamer knows after the first value. A
				// leading null leaves first_time set, so the setup runs again on the next value.
				if(first_time) 
				{
					NodeFilterFileUtil nodeFilter = null;
					if (!parseAll) 
					{
						final Set<JSONNode> allowedNodeSet = convertStringToNode(allowedNodes);
						nodeFilter = new NodeFilterFileUtil(allowedNodeSet);
					}

					final List<LinkedHashSet<JSONNode>> paths = js.getEndNodePath();
					final Iterator<LinkedHashSet<JSONNode>> ite = paths.iterator();
					final Set<JSONNode> endNodeSet = new HashSet<>();
					final Set<JSONNode> nodesSet = new LinkedHashSet<>();
					final List<LinkedHashSet<JSONNode>> invPaths = new ArrayList<>();

					while (ite.hasNext()) 
					{
						LinkedHashSet<JSONNode> path = ite.next();
						List<JSONNode> nodes = js.getNodes(path);						
						if (!parseAll) {
							nodes = nodeFilter.getFilteredNodes(nodes, path);
						}
						if(nodes == null) continue;
						JSONNode endNode = nodes.get(nodes.size() - 1);
						if (!parseAll) {
							path = endNode.getParentList();
							endNode = endNode.getParent();
						}
						invPaths.add(path);
						nodesSet.addAll(nodes);
						endNodeSet.add(endNode);
					}

					checkAndThrowIfColCountExceeds(nodesSet.size(), maxCount);
					
					final List<JSONNode> nodeToRmv = new ArrayList<>();
					for (final JSONNode node : endNodeSet) 
					{
						JSONNode par = node.getParent();
						while (par != null) 
						{
							if (endNodeSet.contains(par)) 
							{
								nodeToRmv.add(par);
							}
							par = par.getParent();
						}
					}
					nodeToRmv.forEach(endNodeSet::remove);

					nodesList = new ArrayList<>(nodesSet);
					this.jsonNodesListForPagination =  new ArrayList<>(nodesList);
					jcv = new JSONToCSVByNodes(nodesList, invPaths, endNodeSet, js.getRootJsonObj(), parseAll, true, csvPrinter);
				}

				if(next_json_object != null)
				{
					jcv.rootJSonObj = next_json_object;		
					if(first_time) 
					{
						// The header is written once, before the first non-null value's rows. If
						// every top-level value is null, no header is written and an empty list is
						// returned.
						jsonNodeList = writeHeader(csvPrinter, nodesList, retColNames, nodeDispNameMap);
						first_time = false;
					}
					jcv.readAndWrite();
				}
			}
		}
		finally
		{
			bw.flush();
		}
		return jsonNodeList;
	}

	
	private ArrayList generateCSVInOldImpl(File jsonFile, FileWriter fw, Boolean retainColNames, List allowedNodes,
			Map nodeDispNameMap, JSONObject jsonObj, int maxCount, Long maxAllowedLines) throws Exception {
		// Only the header node list, the third element, is kept; the nodes and data are dropped.
		ArrayList JSONNodeList = (ArrayList) getCompleteData(jsonFile, allowedNodes, fw, nodeDispNameMap, retainColNames, jsonObj, maxCount)[2];
		return JSONNodeList;
	}
			
}
