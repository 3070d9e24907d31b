package com.zoho.waf.util.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Gives the DOM document builders the WAF reads and writes its XML with.
 */
public class DOMParserAPI {

	private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();

	public static DocumentBuilder getDocumentBuilder() {
		try {
			synchronized (FACTORY) {
				return FACTORY.newDocumentBuilder();
			}
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
