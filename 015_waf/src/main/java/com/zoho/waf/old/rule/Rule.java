package com.zoho.waf.old.rule;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A rule of the XML security policy files: an element with its attributes, under a parent rule (its policy).
 */
public class Rule {

	protected static final String NAME = "name";

	protected final Rule parent;
	protected final String tagName;
	protected String name;
	protected final Map<String, String> attributes = new LinkedHashMap<>();

	public Rule(Rule parent, Element element) {
		this.parent = parent;
		this.tagName = element != null ? element.getTagName() : null;
		if (element != null) {
			NamedNodeMap attributeNodes = element.getAttributes();
			for (int i = 0; i < attributeNodes.getLength(); i++) {
				Node attribute = attributeNodes.item(i);
				attributes.put(attribute.getNodeName(), attribute.getNodeValue());
			}
			this.name = attributes.get(NAME);
		}
	}

	public Rule getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	/**
	 * Writes the rule as a child element of the given element.
	 */
	public void toXML(Element parentElement, Document document) {
		Element element = document.createElement(tagName);
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			element.setAttribute(attribute.getKey(), attribute.getValue());
		}
		parentElement.appendChild(element);
	}
}
