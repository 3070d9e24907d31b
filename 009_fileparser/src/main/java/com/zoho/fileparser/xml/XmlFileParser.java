/*
 * Converts an XML stream either to a JSON array or, by way of that JSON, to CSV. convertToJSON
 * runs streamXMLToJSON, which feeds StAX events to an XMLNodeHandler that writes to
 * jsonOutputWriter, which starts out as the caller's writer. convertToCSV first repoints
 * jsonOutputWriter to a temporary .json file and streams the XML into it. It then hands that file
 * to JsonFileParser with the node, column-name and CSV settings, which writes the CSV to the
 * caller's writer, and copies back its node lists. Apply settings before converting; the node-list
 * getters return null until convertToCSV has completed.
 */
package com.zoho.fileparser.xml;

import com.zoho.fileparser.FileParser;
import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;
import com.zoho.fileparser.json.JsonFileParser;
import com.zoho.fileparser.json.denormalized.JSONNode;
import com.zoho.web.webimport.ZWebFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.csv.CSVStrategy;

public class XmlFileParser implements FileParser
{

	private static final Logger LOGGER = Logger.getLogger(XmlFileParser.class.getName());
	private final InputStream sourceFileInputStream;
	private final Writer outputWriter; 
	/**
	 * -1 means no row limit; otherwise streaming stops after that many rows, and the same limit is
	 * passed on to JsonFileParser.
	 */
	private final int rowsToProcess;
	private List<String> xmlNodesToParse = null;
	private List<String> parsedXmlNodesAsList = null;
	private List<JSONNode> listOfXMLNodes = null;
	private Boolean retainColNames = false;
	private Map xmlNodeToColumnNameMap = null;
	/**
	 * Where streamed JSON goes: it starts as outputWriter, and convertToCSV replaces it with the
	 * temp file writer and does not set it back.
	 */
	private Writer jsonOutputWriter;
	private CSVStrategy csvStrategy;
	/**
	 * Passed to XMLNodeHandler, which counts serialized row bytes against it; in the CSV path this
	 * bounds the size of the temp JSON file.
	 */
	private long maxFileSize = 1024 * 1024 * 100; // 100 MB
    private final String tempFileDirectory;
   

	public XmlFileParser(InputStream sourceFileInputStream, Writer outputWriter, int rowsToProcess,String tempFileDirectory)
	{
		this.sourceFileInputStream = sourceFileInputStream;
		this.outputWriter = outputWriter;
		this.jsonOutputWriter = outputWriter;
		this.rowsToProcess = rowsToProcess;
		this.tempFileDirectory = tempFileDirectory;
		this.csvStrategy = CSVStrategy.DEFAULT_STRATEGY;
	}

	public XmlFileParser(InputStream sourceFileInputStream, Writer outputWriter,String tempFileDirectory) {
	    // Passes -1, so every row is converted.
	    this(sourceFileInputStream, outputWriter, -1,tempFileDirectory);
	}

	public void setXMLNodeSettings(Boolean retainColNames, List<String> xmlNodesToParse, Map xmlNodeToColumnNameMap) {
		this.retainColNames = retainColNames;
		this.xmlNodesToParse = xmlNodesToParse;
		this.xmlNodeToColumnNameMap = xmlNodeToColumnNameMap;
	}

	public void setCSVStrategy(CSVStrategy csvStrategy) {
		this.csvStrategy = csvStrategy;
	}

	public List<JSONNode> getListOfXMLNodes()
	{
		return listOfXMLNodes;
	}

	private void setListOfXMLNodes(List<JSONNode> listOfXMLNodes)
	{
		this.listOfXMLNodes = listOfXMLNodes;
	}

	public List<String> getParsedXmlNodesAsList()
	{
		return parsedXmlNodesAsList;
	}

	private void setParsedXmlNodesAsList(List<String> parsedXmlNodesAsList)
	{
		this.parsedXmlNodesAsList = parsedXmlNodesAsList;
	}

	private void setJsonOutputWriter(OutputStreamWriter jsonOutputWriter)
	{
		this.jsonOutputWriter = jsonOutputWriter;
	}

	public void setMaxFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	
	private void streamXMLToJSON() {
	    XMLNodeHandler NodeHandler = new XMLNodeHandler();
	    XMLInputFactory factory = XMLInputFactory.newInstance();
	    // Do not resolve external entities from untrusted input
	    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	    NodeHandler.setOutputStreamWriter(this.jsonOutputWriter);
	    NodeHandler.setMaxFileSize(this.maxFileSize);
	    try {
	        XMLEventReader eventReader = factory.createXMLEventReader(sourceFileInputStream);
	        NodeHandler.handleStartDocument();
	        // Only start, character and end events are handled; comments, processing instructions
	        // and document events pass unused, and whitespace-only character events are discarded
	        // by the handler.
	        while (eventReader.hasNext()) {
	            XMLEvent event = eventReader.nextEvent();
	            if (event.isStartElement()) {
	                StartElement startElement = event.asStartElement();
	                String elementName = startElement.getName().getLocalPart();
	                Iterator<Attribute> attributes = startElement.getAttributes();
	                NodeHandler.handleStartElement(elementName , attributes);
	            }
	            else if (event.isCharacters()) {
	                String data = event.asCharacters().getData();
	                NodeHandler.handleCharacterData(data);
	            }
	            else if (event.isEndElement()) {
	                String elementName = event.asEndElement().getName().getLocalPart();
	                NodeHandler.handleEndElement(elementName);
	                // Checked after each end tag, so with a limit of 10 the loop stops right after
	                // the tenth row ends; handleEndDocument still runs after the break and closes
	                // the array.
	                if ((rowsToProcess != -1) && (NodeHandler.getRowCount() == rowsToProcess)) {
		                this.jsonOutputWriter.flush();
		                break;
		            }
	            }
	        }
	        NodeHandler.handleEndDocument();
	    } catch (Exception e) {
	        LOGGER.log(Level.SEVERE, "Failure while parsing the JSON file", e);
	        throw new ZFileParserException(ZFileParserErrorCodes.JSON_PARSER_FAILED, null, e, e.getMessage());
	    }
	}




	private void parseXMLAndWriteToCSV() throws Exception
	{
		File jsonFile = ZWebFileUtil.createTempFile( "jsonTempFile".concat(System.currentTimeMillis() + "_" +ZWebFileUtil.getCounter()), ".json", tempFileDirectory);
		// The writer closes when this block ends, so the temp file is complete before
		// JsonFileParser reads it.
		try (
				OutputStream outputStream = new FileOutputStream(jsonFile);
				OutputStreamWriter jsonOutputWriter = new OutputStreamWriter(outputStream);)
		{
			setJsonOutputWriter(jsonOutputWriter);
			streamXMLToJSON();
		}
		catch (Exception e)
		{
			// The JSON stage failed, and the second try, whose finally also deletes, never runs,
			// so the file is removed here and the error is rewrapped as XML_PARSER_FAILED.
			jsonFile.delete();
			LOGGER.log(Level.SEVERE, "Failure while parsing the XML file", e);
			throw new ZFileParserException(ZFileParserErrorCodes.XML_PARSER_FAILED, null, e, e.getMessage());
		}
		try
		{
			JsonFileParser fileParserUtil = new JsonFileParser(jsonFile.getAbsolutePath(), outputWriter, rowsToProcess);
			fileParserUtil.setJSONDataNodeMapSettings(retainColNames, xmlNodesToParse, xmlNodeToColumnNameMap);
			fileParserUtil.setCSVStrategy(csvStrategy);
			fileParserUtil.convertToCSV();
			// The node lists are copied only once convertToCSV succeeds; after a failure they keep
			// their earlier values.
			setListOfXMLNodes(fileParserUtil.getListOfJSONNodes());
			setParsedXmlNodesAsList(fileParserUtil.getParsedJSONNodesAsList());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Failure while parsing the XML file", e);
			throw new ZFileParserException(ZFileParserErrorCodes.XML_PARSER_FAILED, null, e, e.getMessage());

		}
		finally
		{
			// Removes the temp file whether the CSV stage succeeded or failed; the FINE entry is
			// logged only when delete returns true.
			if (jsonFile != null && jsonFile.exists() && jsonFile.delete())
			{
				LOGGER.log(Level.FINE, "Deleting the file/folder :: {0}", jsonFile.getAbsolutePath());
			}
		}
	}

	@Override
	public void convertToCSV() throws Exception{
		parseXMLAndWriteToCSV();
	}

	@Override
	public void convertToJSON() {
		streamXMLToJSON();
	}             

}
