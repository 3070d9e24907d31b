/*
 * Turns a stream of XML parse events into a JSON array with one flat object per repeated row
 * element, written straight to the supplied writer. The first element seen becomes the root, and
 * the first differently named element after it becomes the row tag. Every attribute and text value
 * met inside a row goes into one shared ordered object, which is written and cleared when the row
 * ends. Call setOutputStreamWriter first, then handleStartDocument, then the element and text
 * handlers in document order, then handleEndDocument.
 */
package com.zoho.fileparser.xml;

import com.zoho.fileparser.FileParser;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Objects;

import javax.xml.stream.events.Attribute;

public class XMLNodeHandler {
	final int rowsToFlush = 50;
	private final JSONOrderedObject jsonObject;
	private String currentElement;
	private Writer outputWriter;
	/**
	 * Set when the first row starts, so each later row is preceded by a comma separator and the
	 * first row is not.
	 */
	private boolean flag = false;
	private String rowTag;
	private String parentTag;
	private int rowCount;
	/**
	 * Counts only the UTF-8 bytes of serialized rows, not the comma separators or the array
	 * brackets.
	 */
	private long bytesWritten = 0;
    private long maxFileSize = 1024 * 1024 * 100; // 100 MB
    
	public XMLNodeHandler() {
	    jsonObject = new JSONOrderedObject();
	    rowTag = null;
	    parentTag = null;
	    rowCount = 0;
	}

	public void setOutputStreamWriter(Writer outputWriter) {
	    this.outputWriter = outputWriter;
	}

	public int getRowCount() {
	    return rowCount;
	}

	public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }


	/**
	 * For <root><item><name>, root becomes parentTag and item becomes rowTag; once both are set,
	 * later element names change nothing.
	 */
	public void determineParentTag(String elementName) {
	    if (parentTag == null) {
	        parentTag = elementName;
	    }
	    else if ((rowTag == null) && (!elementName.equals(parentTag))) {
	        rowTag = elementName;
	    }
	}

	public void handleStartElement(String elementName, Iterator<Attribute> attributes) throws IOException {
	    this.determineParentTag(elementName);

	    if (rowTag != null && rowTag.equals(elementName)) {
	        jsonObject.clear();
	        if (this.flag) {
	            outputWriter.write(",\n");
	        } else { this.flag = Boolean.TRUE; }
	    }

	    currentElement = elementName;
	    boolean firstAttribute = true;
	    while (attributes.hasNext()) {
	        Attribute attribute = (Attribute) attributes.next();
	        String attrValue = attribute.getValue();
	        // a lone attribute stands for its element; several keep their own names
	        this.jsonObject.put(firstAttribute && !attributes.hasNext() ? elementName : attribute.getName().getLocalPart(), FileParser.parseString(attrValue));
	        firstAttribute = false;
	    }
	}

	public void handleCharacterData(String data) {
	    if ((currentElement != null) && (!data.trim().isEmpty())) {
	        // Text for a key that already holds a value, such as a repeated child or a lone
	        // attribute stored under the element name, is appended to that value's string form.
	        if ((this.jsonObject.containsKey(currentElement)) && (this.jsonObject.get(currentElement) != null)) {
	            this.jsonObject.put(currentElement, this.jsonObject.get(currentElement).toString().concat(String.valueOf(FileParser.parseString(data))));
	        } else {
	            this.jsonObject.put(currentElement, FileParser.parseString(data.trim()));
	        }
	    }
	}

	public void handleEndElement(String elementName) throws IOException {
	    if (rowTag != null && rowTag.equals(elementName)) {
	        String data = Objects.requireNonNull(this.jsonObject).toJSONString();
	        this.outputWriter.write(data);
	        long dataSize = data.getBytes("UTF-8").length;
	        bytesWritten += dataSize;
	        rowCount = rowCount + 1;
	        if (rowCount % rowsToFlush == 0) {
	            this.outputWriter.flush();
	        }

	        // Checked after the write, so the row that crosses the limit is already in the output
	        // when the exception is thrown.
	        if (bytesWritten >= maxFileSize) {
                throw new IOException("File size exceeded the limit.");
            }
	        
	        jsonObject.clear();
	    }
	    // Any end tag clears this, so text that follows a nested child's end tag inside a row is
	    // dropped.
	    currentElement = null;
	}

	public void handleStartDocument() throws IOException {
	    this.outputWriter.write("[\n");
	}

	public void handleEndDocument() throws IOException {
	    this.outputWriter.write("\n]\n");
	    this.outputWriter.flush();
	}


}
