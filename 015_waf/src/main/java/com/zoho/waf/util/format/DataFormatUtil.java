package com.zoho.waf.util.format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Static helpers writing configuration objects as records.
 */
public class DataFormatUtil {

	/**
	 * @return the records of the map's values, in the given format; null for a null map
	 */
	public static Collection<DataFormat> toDataCollection(Map<?, ? extends DataFormattable> data, FormatFactory formatter) {
		return data != null ? toDataCollection(data.values(), formatter) : null;
	}

	/**
	 * @return the records of the objects, in the given format; null for a null collection
	 */
	public static Collection<DataFormat> toDataCollection(Collection<? extends DataFormattable> data, FormatFactory formatter) {
		if (data == null) {
			return null;
		}
		Collection<DataFormat> dataCollection = new ArrayList<>(data.size());
		for (DataFormattable object : data) {
			dataCollection.add(object.getData(formatter));
		}
		return dataCollection;
	}
}
