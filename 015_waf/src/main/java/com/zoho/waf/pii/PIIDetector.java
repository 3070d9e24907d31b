package com.zoho.waf.pii;

import com.zoho.waf.agent.WAFPortal;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds the PII types of the portal that values discovered in requests are of.
 */
public class PIIDetector {

	private final List<PIIType> piiTypes = new ArrayList<>();

	public PIIDetector(WAFPortal portal) throws PIIException {
		Collection<DataFormat> categoriesData = portal.getData(FormatFactory.MAP).getAllChildAsFormat(WAFPortal.PIICATEGORY);
		if (categoriesData != null) {
			for (DataFormat categoryData : categoriesData) {
				piiTypes.addAll(new PIICategory(categoryData).getPIITypes().values());
			}
		}
	}

	/**
	 * @return the PII types some of the values match
	 */
	public List<PIIType> detectPIITypes(String[] values) throws PIIException {
		List<PIIType> detected = new ArrayList<>();
		for (PIIType piiType : piiTypes) {
			for (String value : values) {
				if (piiType.matches(value)) {
					detected.add(piiType);
					break;
				}
			}
		}
		return detected;
	}
}
