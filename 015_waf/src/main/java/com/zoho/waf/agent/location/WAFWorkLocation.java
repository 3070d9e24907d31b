/*
 * Holds a work location's address fields, read from a DataFormat under the five key constants,
 * alongside the name, type, IP list and coordinate list kept by the parent class. getData writes
 * the same address keys back into a fresh DataFormat from the given factory and nests the lists as
 * children.
 */
package com.zoho.waf.agent.location;

import com.zoho.waf.agent.ip.WAFIP;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;

public class WAFWorkLocation extends WAFLocation {

	public static final String CITY = "CITY";
	public static final String STATE = "STATE";
    public static final String COUNTRY_CODE = "COUNTRY_CODE";
	public static final String COUNTRY_NAME = "COUNTRY_NAME";
    public static final String ZIP_CODE = "ZIP_CODE";
	private String city;
	private String state;
	private String countryCode;
	private String countryName;
	private String zipCode;

    


	/**
	 * The parent constructor reads the same data first, and each address field then takes whatever
	 * getString returns for its key.
	 */
	public WAFWorkLocation( DataFormat data ) {
		super( data );
        this.city = data.getString( CITY );
        this.state = data.getString( STATE );
		this.countryName = data.getString( COUNTRY_NAME );
		this.countryCode = data.getString( COUNTRY_CODE );
		this.zipCode = data.getString( ZIP_CODE );
	}



    public String getCity() {
        return city;
    }


    public String getState() {
        return state;
    }




    public String getCountryCode() {
        return countryCode;
    }

	public String getCountryName() {
		return countryName;
	}



    public String getZipCode() {
        return zipCode;
    }

	/**
	 * Each IP and coordinate is converted with the same formatter and attached as a child
	 * collection.
	 */
	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put( NAME, getName() );
		data.put( TYPE, getType() );
		data.put( CITY, city );
        data.put( STATE, state );
		data.put( COUNTRY_CODE, countryCode );
		data.put( COUNTRY_NAME, countryName );
        data.put( ZIP_CODE, zipCode );

		// An absent or empty IP list adds no IP_LIST entry at all, rather than an empty one.
		if( locationIPs != null && !locationIPs.isEmpty() ){
			Collection<DataFormat> ipData = new ArrayList<>();
			for( WAFIP ip : getLocationIPs() ) {
				ipData.add( ip.getData( formatter ) );
			}
			
			data.putChildViaFormat( IP_LIST , ipData );
		}

		// Coordinates follow the same rule, so COORDINATE_LIST appears only when there is at least
		// one.
		if( coordinateLocationList != null && !coordinateLocationList.isEmpty() ){
			Collection<DataFormat> coordinateData = new ArrayList<>();
			for( WAFCoordinateLocation coordinate : getCoordinateList() ) {
				coordinateData.add( coordinate.getData( formatter ) );
			}

			data.putChildViaFormat( COORDINATE_LIST , coordinateData );
		}

		return data;
	}


   


}
