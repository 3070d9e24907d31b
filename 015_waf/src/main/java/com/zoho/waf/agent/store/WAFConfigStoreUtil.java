package com.zoho.waf.agent.store;

import com.zoho.waf.util.JSONUtil;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormatIterator;
import com.zoho.waf.util.format.FormatFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads and writes the agent configuration files: JSON files of the local cache and XML files of the local
 * configuration. A file that does not exist holds no data (null).
 */
public final class WAFConfigStoreUtil {

	private static final Logger LOGGER = Logger.getLogger(WAFConfigStoreUtil.class.getName());

	private WAFConfigStoreUtil() {
	}

	public static void createDirectories(File directory) {
		if (!directory.exists() && !directory.mkdirs()) {
			LOGGER.log(Level.SEVERE, "Directory creation failed: {0}", directory);
		}
	}

	public static DataFormat getDataFromJSONFile(File file) throws GeneralException {
		String content = readFile(file);
		if (content == null) {
			return null;
		}
		try {
			return FormatFactory.JSON.newInstance(new JSONObject(content));
		} catch (JSONException e) {
			throw new GeneralException(GeneralErrorCode.UNKNOWN_ERROR, e);
		}
	}

	public static Collection<DataFormat> getDataAsCollectionFromJSONFile(File file) throws GeneralException {
		String content = readFile(file);
		if (content == null) {
			return null;
		}
		try {
			return JSONUtil.toDataFormat(new JSONArray(content));
		} catch (JSONException e) {
			throw new GeneralException(GeneralErrorCode.UNKNOWN_ERROR, e);
		}
	}

	public static DataFormatIterator getDataAsIteratorFromJSONFile(File file) throws GeneralException {
		Collection<DataFormat> data = getDataAsCollectionFromJSONFile(file);
		return data != null ? new DataFormatIterator(data.iterator()) : null;
	}

	public static DataFormat getDataFromXMLFile(File file) throws GeneralException {
		Element root = getXMLRoot(file);
		return root != null ? FormatFactory.XML.newInstance(root) : null;
	}

	/**
	 * @return the child elements of the root element named by tagName, each as a record
	 */
	public static Collection<DataFormat> getDataAsCollectionFromXMLFile(File file, String tagName) throws GeneralException {
		Element root = getXMLRoot(file);
		if (root == null) {
			return null;
		}
		List<DataFormat> data = new ArrayList<>();
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName())) {
				data.add(FormatFactory.XML.newInstance(node));
			}
		}
		return data;
	}

	public static DataFormatIterator getDataAsIteratorFromXMLFile(File file, String tagName) throws GeneralException {
		Collection<DataFormat> data = getDataAsCollectionFromXMLFile(file, tagName);
		return data != null ? new DataFormatIterator(data.iterator()) : null;
	}

	/**
	 * Writes the data (a record, or its text) to the file, creating the parent directories.
	 */
	public static void storeToLocal(Object data, File file) throws GeneralException {
		Object content = data instanceof DataFormat ? ((DataFormat) data).getOriginal() : data;
		writeFile(String.valueOf(content), file);
	}

	public static void storeJSONToLocal(DataFormatIterator dataIterator, File file) throws GeneralException {
		JSONArray array = new JSONArray();
		if (dataIterator != null) {
			dataIterator.forEachRemaining(data -> array.put(data.getOriginal()));
		}
		writeFile(array.toString(), file);
	}

	private static Element getXMLRoot(File file) throws GeneralException {
		if (!file.isFile()) {
			return null;
		}
		try {
			return XMLUtil.parse(file).getDocumentElement();
		} catch (SAXException e) {
			throw new GeneralException(GeneralErrorCode.UNKNOWN_ERROR, e);
		} catch (IOException e) {
			throw new GeneralException(GeneralErrorCode.IOEXCEPTION, e);
		}
	}

	private static String readFile(File file) throws GeneralException {
		if (!file.isFile()) {
			return null;
		}
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new GeneralException(GeneralErrorCode.IOEXCEPTION, e);
		}
	}

	private static void writeFile(String content, File file) throws GeneralException {
		createDirectories(file.getAbsoluteFile().getParentFile());
		try {
			Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new GeneralException(GeneralErrorCode.IOEXCEPTION, e);
		}
	}
}
