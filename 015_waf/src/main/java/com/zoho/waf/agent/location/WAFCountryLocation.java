/*
 * A location tied to a country code, built from the same DataFormat as WAFLocation plus a
 * COUNTRY_CODE string, and serialised with the same keys.
 */
package com.zoho.waf.agent.location;

import com.zoho.waf.agent.ip.WAFIP;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;

public class WAFCountryLocation extends WAFLocation {

	public static final String COUNTRY_LOCATION_RESOURCE_NAME = "countrylocation";
    public static final String COUNTRY_CODE = "COUNTRY_CODE";
	private String countryCode;

	public WAFCountryLocation( DataFormat data ){
		super( data );
		this.countryCode = data.getString( COUNTRY_CODE );
	}

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Rebuilds the base output instead of calling super.getData, adding COUNTRY_CODE. IP and
     * coordinate lists are written only when non-empty, so a missing list and an empty one produce
     * the same output.
     */
    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = formatter.newInstance();
        data.put(NAME, getName());
        data.put(TYPE, getType());
        data.put(COUNTRY_CODE, getCountryCode());

        if( locationIPs != null && ! locationIPs.isEmpty() ) {
            Collection<DataFormat> ipData = new ArrayList<>();
            for( WAFIP ip : getLocationIPs() ) {
                ipData.add( ip.getData( formatter ) );
            }

            data.putChildViaFormat( IP_LIST , ipData );
        }

		if (coordinateLocationList != null && !coordinateLocationList.isEmpty()) {
			Collection<DataFormat> coordinateData = new ArrayList<>();
			for (WAFCoordinateLocation coordinate : getCoordinateList()) {
				coordinateData.add(coordinate.getData(formatter));
			}
			data.putChildViaFormat(COORDINATE_LIST, coordinateData);
		}

        return data;
    }

}
