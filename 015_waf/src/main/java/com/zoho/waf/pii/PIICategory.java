package com.zoho.waf.pii;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named group of PII types of the portal (PIICATEGORY records holding PII_TYPE records).
 */
public class PIICategory {

	public static final String NAME = "NAME";
	public static final String PII_TYPE = "PII_TYPE";

	private final String name;
	private final Map<String, PIIType> piiTypes = new LinkedHashMap<>();

	public PIICategory(DataFormat data) throws PIIException {
		this.name = data.getString(NAME);
		Collection<DataFormat> piiTypesData = data.getAllChildAsFormat(PII_TYPE);
		if (piiTypesData != null) {
			for (DataFormat piiTypeData : piiTypesData) {
				PIIType piiType = new PIIType(piiTypeData);
				piiTypes.put(piiType.getName(), piiType);
			}
		}
	}

	public Map<String, PIIType> getPIITypes() {
		return piiTypes;
	}

	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put(NAME, name);
		Collection<DataFormat> piiTypesData = new ArrayList<>(piiTypes.size());
		for (PIIType piiType : piiTypes.values()) {
			piiTypesData.add(piiType.getData(formatter));
		}
		data.putChildViaFormat(PII_TYPE, piiTypesData);
		return data;
	}
}
