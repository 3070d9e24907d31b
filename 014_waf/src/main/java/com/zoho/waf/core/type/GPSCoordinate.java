package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.GPSCoordinateDefinition;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.Map;
import java.util.Objects;

/**
 * A point given by latitude and longitude in degrees.
 */
public class GPSCoordinate implements GPSCoordinateDefinition {

	private final double latitude;
	private final double longitude;

	public GPSCoordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public Object getValue() {
		return this;
	}

	@Override
	public Map<Integer, Component> getComponents() {
		return com.zoho.waf.core.type.def.TypeDefinition.toComponentMap(GPS_COORDINATE_COMPONENT.values());
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		if (component == GPS_COORDINATE_COMPONENT.LATITUDE) {
			return new ParsedObject(latitude);
		} else if (component == GPS_COORDINATE_COMPONENT.LONGITUDE) {
			return new ParsedObject(longitude);
		}
		return new ParsedObject(null);
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof GPSCoordinate)) {
			return false;
		}
		GPSCoordinate other = (GPSCoordinate) obj;
		return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(latitude, longitude);
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
