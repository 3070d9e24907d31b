package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;

/**
 * A GPS coordinate (latitude, longitude).
 */
public interface GPSCoordinateDefinition extends TypeDefinition {

	enum GPS_COORDINATE_COMPONENT implements Component {
		LATITUDE, LONGITUDE;
	}
}
