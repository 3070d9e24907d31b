package com.zoho.waf.util.format;

import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.zoho.waf.util.XMLUtil;

/**
 * The formats a configuration record can be read or written in. newInstance() creates an empty record;
 * newInstance(Object) wraps a record of the format (JSONObject, DOM Document/Element, Map) or, given a String,
 * creates an empty record of that name (the element name in XML).
 */
public enum FormatFactory {

	JSON {
		@Override
		public DataFormat newInstance() {
			return new JSONDataFormat(new JSONObject());
		}

		@SuppressWarnings("unchecked")
		@Override
		public DataFormat newInstance(Object original) {
			if (original instanceof JSONObject) {
				return new JSONDataFormat((JSONObject) original);
			}
			if (original instanceof Map) {
				return new JSONDataFormat(new JSONObject((Map<String, Object>) original));
			}
			return super.newInstance(original);
		}
	},

	XML {
		@Override
		public DataFormat newInstance() {
			return newInstance(DEFAULT_NAME);
		}

		@Override
		public DataFormat newInstance(Object original) {
			if (original instanceof Element) {
				return new XMLDataFormat((Element) original);
			}
			if (original instanceof Document) {
				return new XMLDataFormat(((Document) original).getDocumentElement());
			}
			if (original instanceof String) {
				Document document = XMLUtil.newDocument();
				Element root = document.createElement((String) original);
				document.appendChild(root);
				return new XMLDataFormat(root);
			}
			return super.newInstance(original);
		}
	},

	MAP {
		@Override
		public DataFormat newInstance() {
			return MapDataFormat.newMap();
		}

		@SuppressWarnings("unchecked")
		@Override
		public DataFormat newInstance(Object original) {
			if (original instanceof Map) {
				return new MapDataFormat((Map<String, Object>) original);
			}
			return super.newInstance(original);
		}
	};

	private static final String DEFAULT_NAME = "data"; //No I18N

	public abstract DataFormat newInstance();

	/**
	 * Wraps the given record of this format; a String is the name of a new empty record (only XML records carry a name).
	 */
	public DataFormat newInstance(Object original) {
		if (original instanceof String) {
			return newInstance();
		}
		throw new IllegalArgumentException("Not a " + name() + " record: " + (original != null ? original.getClass().getName() : null));
	}
}
