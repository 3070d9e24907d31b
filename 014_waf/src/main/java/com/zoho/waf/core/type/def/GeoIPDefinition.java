package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.GPSCoordinate;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Map;

/**
 * The location of an IP address: country, region, city and coordinate.
 */
public interface GeoIPDefinition extends StringDefinition {

	enum GEO_IP_COMPONENT implements Component {
		COUNTRY_CODE, REGION, CITY, COORDINATE, COUNTRY;
	}

	@Override
	Object getValue();

	@Override
	void setParsedComponentValue(Component component, ParsedObject componentValue);

	@Override
	ParsedObject getParsedComponentValue(Component component);

	@Override
	Object getValidatedComponentValue(Component component);

	String getCountry();

	String getRegion();

	String getCity();

	GPSCoordinate getCoordinate();

	String getCountryCode();

	DataFormat getData(FormatFactory formatter);

	@Override
	default Map<Integer, Component> getComponents() {
		return TypeDefinition.toComponentMap(GEO_IP_COMPONENT.values());
	}
}
