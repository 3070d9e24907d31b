/*
 * A coordinate location that also carries an integer RADIUS, read from the same DataFormat as the
 * base fields and written back alongside them.
 */
package com.zoho.waf.agent.location;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class WAFAreaCoordinate extends WAFCoordinateLocation {

	public static final String RADIUS = "RADIUS";
	private int radius;

	public WAFAreaCoordinate( DataFormat data ) {
		super(data);
		this.radius = WAFCommonUtil.toInt( data.get( RADIUS ) );
	}

	public int getRadius() {
		return radius;
	}

	/**
	 * Rebuilds the whole output instead of calling the base getData, so a field added to
	 * WAFCoordinateLocation.getData must be added here too.
	 */
	@Override
	public DataFormat getData(FormatFactory formatter)
	{
		DataFormat data = formatter.newInstance();
		data.put( NAME, getName() );
		data.put( LATITUDE, getLatitude() );
		data.put( TYPE, getType() );
		data.put( LONGITUDE, getLongitude() );
		data.put( RADIUS, getRadius() );
		return data;
	}
}
