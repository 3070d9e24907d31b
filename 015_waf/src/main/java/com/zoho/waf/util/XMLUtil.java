package com.zoho.waf.util;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import com.zoho.waf.util.xml.DOMParserAPI;

/**
 * Static helpers to read and write XML documents.
 */
public class XMLUtil {

	public static Document parse(File file) throws SAXException, IOException {
		return DOMParserAPI.getDocumentBuilder().parse(file);
	}

	public static Document newDocument() {
		return DOMParserAPI.getDocumentBuilder().newDocument();
	}

	/**
	 * @return the first child element of the given name, or null
	 */
	public static Element getFirstChildElementByTagName(Element parent, String tagName) {
		if (parent == null) {
			return null;
		}
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		return null;
	}

	/**
	 * @return the attribute's value, or null when the element or the attribute is absent
	 */
	public static String getAttribute(Element element, String name) {
		return element != null && element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public static String toString(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}
}
