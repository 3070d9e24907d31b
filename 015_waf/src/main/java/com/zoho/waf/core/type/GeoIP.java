/*
 * Represents the geographic location found for an IP address: country, country code, region, city
 * and a GPS coordinate. The constructor lower-cases the three names and leaves blank or null parts
 * null, so equality and hashing compare normalized text. Validators read components through
 * getParsedComponentValue, which caches a ParsedObject per component, or get raw values through
 * getValidatedComponentValue. getData serializes the location, and toString gives a
 * colon-separated form.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.GPSCoordinateDefinition;
import com.zoho.waf.core.type.def.GeoIPDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.HashCodeUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class GeoIP implements GeoIPDefinition {

    /**
     * Lazily created cache of component values; only GEO_IP_COMPONENT keys are ever stored.
     */
    private Map<Component, ParsedObject> parsedComponents;

    private String country;
    private String countryCode;
    private String region;
    private String city;
    private GPSCoordinate coordinate;

    public GeoIP(String country, String countryCode, String region, String city, double lat, double lon) {
        // StringUtil.isBlank decides blankness; a part that fails the check stays null.
        if (country != null && !StringUtil.isBlank(country)) {
            this.country = StringUtil.toLowerCase(country);
        }

        if (region != null && !StringUtil.isBlank(region)) {
            this.region = StringUtil.toLowerCase(region);
        }

        if (city != null && !StringUtil.isBlank(city)) {
            this.city = StringUtil.toLowerCase(city);
        }
        if (countryCode != null && !StringUtil.isBlank(countryCode)) {
            // The country code keeps its original case, unlike the three name fields.
            this.countryCode = countryCode;
        }
        // A coordinate is always created, even for 0,0, so getCoordinate never returns null.
        coordinate = new GPSCoordinate(lat, lon);
    }

    @Override
    public Object getValue() {
        return this;
    }
    @Override
    public void setParsedComponentValue (Component component, ParsedObject componentValue) {
        // Components of any other type are silently ignored.
        if (component instanceof GEO_IP_COMPONENT) {
            if (parsedComponents == null) {
                parsedComponents = new HashMap<>();
            }
            parsedComponents.put(component, componentValue);
        }
    }

    @Override
    public ParsedObject getParsedComponentValue(Component component) {
        if (component instanceof GEO_IP_COMPONENT) {
            GEO_IP_COMPONENT locComponent = (GEO_IP_COMPONENT) component;
            // A null map means nothing has been cached yet.
            ParsedObject parsedObject = parsedComponents == null ? null : parsedComponents.get(locComponent);
            if (parsedObject == null) {
                Object object = null;
                switch (locComponent) {
                    case COUNTRY:
                        object = country;
                        break;
                    case REGION:
                        object = region;
                        break;
                    case CITY:
                        object = city;
                        break;
                    case COORDINATE:
                        object = coordinate;
                        break;
                    case COUNTRY_CODE:
                        object = countryCode;
                        break;
                    default:
                        break;
                }
                // A null field is still wrapped and cached, so a missing city yields a
                // ParsedObject holding null rather than a null result.
                parsedObject = new ParsedObject(object);
                setParsedComponentValue (locComponent, parsedObject);

            }
            return parsedObject;
        }
        return null;
    }

    @Override
    public Object getValidatedComponentValue(Component component) {
        if (component instanceof GEO_IP_COMPONENT) {
            GEO_IP_COMPONENT locComponent = (GEO_IP_COMPONENT) component;
            switch (locComponent) {
                case COUNTRY:
                    return country;
                case REGION:
                    return region;
                case CITY:
                    return city;
                case COORDINATE:
                    return coordinate;
                case COUNTRY_CODE:
                    return countryCode;
                default:
                    break;
            }
        }
        return null;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public GPSCoordinate getCoordinate() {
        return coordinate;
    }

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String toString() {
        // Each missing text part leaves an empty slot so positions stay fixed. For example,
        // country "France", code "FR", no region and city "Paris" give "france:FR::paris:"
        // followed by the coordinate's text.
        StringBuilder geoIpStrBuilder = new StringBuilder();
        if (country != null) {
            geoIpStrBuilder.append(country + ":");
        } else {
            geoIpStrBuilder.append(":");
        }
        if (countryCode != null) {
            geoIpStrBuilder.append(countryCode + ":");
        } else {
            geoIpStrBuilder.append(":");
        }
        if (region != null) {
            geoIpStrBuilder.append(region + ":");
        } else {
            geoIpStrBuilder.append(":");
        }

        if (city != null) {
            geoIpStrBuilder.append(city + ":");
        } else {
            geoIpStrBuilder.append(":");
        }
        geoIpStrBuilder.append(getCoordinate().toString());
        return geoIpStrBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Hashes the same five parts that equals compares, which keeps the two consistent.
        return HashCodeUtil.hash(country, countryCode, city, region, coordinate.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so an instance of a subclass never equals a GeoIP.
        if (getClass() != obj.getClass()) {
            return false;
        }
        GeoIP reference = (GeoIP) obj;
        return Objects.equals(city, reference.city) && Objects.equals(countryCode, reference.countryCode) && Objects.equals(country, reference.country) && Objects.equals(coordinate, reference.coordinate) && Objects.equals(region, reference.region);
    }

    @Override
    public DataFormat getData(FormatFactory formatter) {
        // The country code is not written. Only the type, country, region, city and non-zero
        // coordinates are.
        DataFormat dataFormat = formatter.newInstance(TypeDefinition.TYPE.GEO_IP.getName());
        dataFormat.put("TYPE", TypeDefinition.TYPE.GEO_IP.getName());
        dataFormat.put(GEO_IP_COMPONENT.COUNTRY.getName(), getCountry());
        dataFormat.put(GEO_IP_COMPONENT.REGION.getName(), getRegion());
        dataFormat.put(GEO_IP_COMPONENT.CITY.getName(), getCity());
        // A latitude or longitude of exactly 0 is left out, and the values that are present are
        // written as strings.
        if (getCoordinate().getLatitude() != 0) {
            dataFormat.put(GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT.LATITUDE.getName(), String.valueOf(getCoordinate().getLatitude()));
        }
        if (getCoordinate().getLongitude() != 0) {
            dataFormat.put(GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT.LONGITUDE.getName(), String.valueOf(getCoordinate().getLongitude()));
        }
        return dataFormat;
    }
}
