/*
 * Holds a named point, with longitude, latitude and an integer type, read from a DataFormat by the
 * constant keys and written to a new DataFormat under the same keys, so getData output carries the
 * keys the constructor reads.
 */
package com.zoho.waf.agent.location;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class WAFCoordinateLocation {

    public static final String COORDINATE_LOCATION_RESOURCE_NAME = "coordinatelocation";
    public static final String LONGITUDE = "LONGITUDE";
	public static final String LATITUDE = "LATITUDE";
    public static final String NAME = "NAME";
	public static final String TYPE = "TYPE";

	private double longitude;
	private double latitude;
	private String name;
	private int type;

	public WAFCoordinateLocation( DataFormat data ) {
        this.name = data.getString( NAME );
		this.longitude = WAFCommonUtil.toDouble( data.get( LONGITUDE ) );
		this.latitude = WAFCommonUtil.toDouble( data.get( LATITUDE ) );
		// The type stays a raw int; WAFLocation.initCoordinate maps it to COORDINATE_TYPE by
		// ordinal to choose between this class and WAFAreaCoordinate.
		this.type = WAFCommonUtil.toInt( data.get( TYPE ) );
	}

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

	public int getType() {
		return type;
	}

	/**
	 * Index values equal the ordinals, 0 and 1, which initCoordinate relies on when it indexes
	 * values() with the stored type.
	 */
	public enum COORDINATE_TYPE
	{
		COORDINATE_LOCATION( 0 ),
		AREA_COORDINATE( 1 );

		private int index;

		private COORDINATE_TYPE( int i ) {
			index = i;
		}

		public int getIndex() {
			return index;
		}
	}

	public DataFormat getData(FormatFactory formatter)
	{
		DataFormat data = formatter.newInstance();
		data.put( NAME, getName() );
		data.put( TYPE, getType() );
		data.put( LATITUDE, getLatitude() );
		data.put( LONGITUDE, getLongitude() );
		return data;
	}
}
