package com.zoho.waf.core.util;

import com.zoho.waf.core.type.BooleanType;
import com.zoho.waf.core.type.GPSCoordinate;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.core.type.Numeric;
import com.zoho.waf.core.type.UploadedFileItem;
import com.zoho.waf.core.type.Useragent;
import com.zoho.waf.core.type.def.DomainDefinition;
import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.core.type.def.GeoIPDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.type.def.IPDefinition;
import com.zoho.waf.core.type.def.IndexValuePairDefinition;
import com.zoho.waf.core.type.def.KeyValuePairDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.IPUtil;

import java.io.File;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the rule engine type of a value, used when rules are learned from input values.
 */
public class TypeDiscovery {

	private static final Pattern INTEGER = Pattern.compile("[-+]?\\d{1,18}");
	private static final Pattern DECIMAL = Pattern.compile("[-+]?(\\d+\\.\\d*|\\.\\d+)([eE][-+]?\\d+)?");

	private TypeDiscovery() {
	}

	/**
	 * Converts a raw value into its typed form: numeric strings into the smallest fitting number type,
	 * "true"/"false" into Boolean, IP address strings into {@link IP}. Other values are returned as they are.
	 */
	public static Object getTypeObject(Object value) {
		if (value instanceof Numeric) {
			return ((Numeric) value).getValue();
		}
		if (value instanceof BooleanType) {
			return ((BooleanType) value).getValue();
		}
		if (!(value instanceof String)) {
			return value;
		}
		String str = ((String) value).trim();
		if (INTEGER.matcher(str).matches()) {
			return getNumericTypeObject(Long.parseLong(str));
		}
		if (DECIMAL.matcher(str).matches()) {
			return Double.parseDouble(str);
		}
		if ("true".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str)) {
			return Boolean.parseBoolean(str);
		}
		if (str.indexOf('.') > 0 || str.indexOf(':') >= 0) {
			if (IPUtil.isValidIP(str)) {
				return new IP(str);
			}
		}
		return value;
	}

	/**
	 * @return the value as the smallest of Short, Integer and Long that holds it
	 */
	public static Object getNumericTypeObject(long value) {
		if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
			return (short) value;
		}
		if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
			return (int) value;
		}
		return value;
	}

	/**
	 * @return the type of the value after {@link #getTypeObject(Object)}
	 */
	public static TypeDefinition.TYPE getType(Object value) {
		return objectToType(getTypeObject(value));
	}

	/**
	 * @return the type of a typed value; STRING for strings and unknown objects
	 */
	public static TypeDefinition.TYPE objectToType(Object object) {
		if (object instanceof Short) {
			return TypeDefinition.TYPE.SHORT;
		} else if (object instanceof Integer) {
			return TypeDefinition.TYPE.INT;
		} else if (object instanceof Long) {
			return TypeDefinition.TYPE.LONG;
		} else if (object instanceof Float) {
			return TypeDefinition.TYPE.FLOAT;
		} else if (object instanceof Double) {
			return TypeDefinition.TYPE.DOUBLE;
		} else if (object instanceof BigInteger) {
			return TypeDefinition.TYPE.BIGINT;
		} else if (object instanceof Boolean) {
			return TypeDefinition.TYPE.BOOLEAN;
		} else if (object instanceof Character) {
			return TypeDefinition.TYPE.CHAR;
		} else if (object instanceof IPDefinition) {
			return TypeDefinition.TYPE.IP;
		} else if (object instanceof DomainDefinition) {
			return TypeDefinition.TYPE.DOMAIN;
		} else if (object instanceof GeoIPDefinition) {
			return TypeDefinition.TYPE.GEO_IP;
		} else if (object instanceof GPSCoordinate) {
			return TypeDefinition.TYPE.GPS_COORDINATE;
		} else if (object instanceof Useragent) {
			return TypeDefinition.TYPE.USERAGENT;
		} else if (object instanceof KeyValuePairDefinition) {
			return TypeDefinition.TYPE.KEY_VALUE_PAIR;
		} else if (object instanceof IndexValuePairDefinition) {
			return TypeDefinition.TYPE.INDEX_VALUE_PAIR;
		} else if (object instanceof HttpRequestDefinition) {
			return TypeDefinition.TYPE.HTTP_REQUEST;
		} else if (object instanceof HttpResponseDefinition) {
			return TypeDefinition.TYPE.HTTP_RESPONSE;
		} else if (object instanceof FormDataDefinition) {
			return TypeDefinition.TYPE.FORM_DATA;
		} else if (object instanceof UploadedFileItem) {
			return TypeDefinition.TYPE.UPLOADED_FILE;
		} else if (object instanceof File) {
			return TypeDefinition.TYPE.FILE;
		} else if (object instanceof JSONObject) {
			return TypeDefinition.TYPE.JSONOBJECT;
		} else if (object instanceof JSONArray) {
			return TypeDefinition.TYPE.JSONARRAY;
		} else if (object instanceof Properties) {
			return TypeDefinition.TYPE.PROPERTIES;
		} else if (object instanceof Map) {
			return TypeDefinition.TYPE.MAP;
		} else if (object instanceof Collection) {
			return TypeDefinition.TYPE.COLLECTION;
		} else if (object != null && object.getClass().isArray()) {
			return TypeDefinition.TYPE.ARRAY;
		}
		return TypeDefinition.TYPE.STRING;
	}
}
