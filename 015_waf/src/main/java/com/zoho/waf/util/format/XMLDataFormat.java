package com.zoho.waf.util.format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.zoho.waf.util.XMLUtil;

/**
 * Configuration record backed by a DOM element: values are its attributes (or the text of a child element holding
 * only text), child records are its child elements named by the key.
 */
public class XMLDataFormat extends DataFormat {

	private final Element element;

	XMLDataFormat(Element element) {
		super(FormatFactory.XML);
		this.element = element;
	}

	@Override
	public Element getOriginal() {
		return element;
	}

	@Override
	public Object get(String key) {
		if (element.hasAttribute(key)) {
			return element.getAttribute(key);
		}
		for (Element child : getChildElements(key)) {
			if (!hasChildElement(child)) {
				return child.getTextContent();
			}
		}
		return null;
	}

	@Override
	public void put(String key, Object value) {
		DataFormat child = toChild(value);
		if (child != null) {
			putChildViaFormat(key, child);
		}
		else if (value == null) {
			element.removeAttribute(key);
		}
		else {
			element.setAttribute(key, String.valueOf(value));
		}
	}

	@Override
	public Collection<DataFormat> getAllChildAsFormat(String key) {
		List<Element> childElements = getChildElements(key);
		if (childElements.isEmpty()) {
			return null;
		}
		List<DataFormat> children = new ArrayList<>(childElements.size());
		for (Element child : childElements) {
			children.add(new XMLDataFormat(child));
		}
		return children;
	}

	@Override
	public void putChildViaFormat(String key, Collection<? extends DataFormat> children) {
		for (Element old : getChildElements(key)) {
			element.removeChild(old);
		}
		Document document = element.getOwnerDocument();
		for (DataFormat child : children) {
			Node node = document.importNode((Element) child.getOriginal(), true);
			element.appendChild(document.renameNode(node, null, key));
		}
	}

	private List<Element> getChildElements(String tagName) {
		List<Element> children = new ArrayList<>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName())) {
				children.add((Element) node);
			}
		}
		return children;
	}

	private static boolean hasChildElement(Element element) {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return XMLUtil.toString(element);
	}
}
