/*
 * Builds a named, typed location from a DataFormat and writes it back with getData. The
 * constructor reads NAME and TYPE, then the optional IP_LIST children, which feed both an IPStore
 * and a list of WAFIP objects, then the optional COORDINATE_LIST children, each turned into a
 * WAFCoordinateLocation or a WAFAreaCoordinate by its own TYPE. Subclasses add their own fields
 * and read the protected lists directly when they serialise.
 */
package com.zoho.waf.agent.location;

import com.zoho.waf.agent.ip.WAFIP;
import com.zoho.waf.core.type.IPStore;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;

public class WAFLocation implements DataFormattable {
	
	public static final String LOCATION_RESOURCE_NAME = "location";
	public static final String IP_LOCATION = "iplocation";
	public static final String COORDINATE_LOCATION_RESOURCE_NAME = "coordinatelocation";

    public static final String NAME = "NAME";
	public static final String TYPE = "TYPE";

	private String name;
	private int type;

	public static final String IP_LIST = "IP_LIST";
	protected static final String COORDINATE_LIST = "COORDINATE_LIST";

	/**
	 * Stays null unless IP_LIST has at least one entry.
	 */
	protected Collection<WAFIP> locationIPs;

	/**
	 * Created whenever IP_LIST is present, even when it is empty, unlike locationIPs; in that case
	 * getIPStore returns an empty store while getLocationIPs returns null.
	 */
	protected IPStore ipStore;
	protected Collection<WAFCoordinateLocation> coordinateLocationList;

	public WAFLocation( DataFormat data ) {
        this.name = data.getString( NAME );
		this.type = WAFCommonUtil.toInt( data.get( TYPE ) );

		Collection<DataFormat> ipListData = data.getAllChildAsFormat( IP_LIST );

		if( ipListData != null ) {
			ipStore = new IPStore();
			ipStore.add( ipListData );

			initIP( ipListData );
		}

		// Coordinates are read whether or not IP_LIST was present; with none given,
		// coordinateLocationList stays null.
		initCoordinate(data.getAllChildAsFormat(COORDINATE_LIST));
	}

    public String getName() {
        return name;
    }

	public int getType() {
		return type;
	}

	public IPStore getIPStore()
	{
		return ipStore;
	}

	/**
	 * The stored type is a raw int, and these constants name its values 0 to 2 in declaration
	 * order.
	 */
	public enum LOCATION_TYPE
	{
		LOCATION( 0 ),
		COUNTRY_LOCATION( 1 ),
		WORK_LOCATION( 2 );

		private int index;

		private LOCATION_TYPE( int i ) {
			index = i;
		}

		public int getIndex() {
			return index;
		}
	}

	public Collection<WAFIP>getLocationIPs(){
		return locationIPs;
	}
	public Collection<WAFCoordinateLocation>getCoordinateList(){
		return coordinateLocationList;
	}

	private void initIP( Collection<DataFormat> data ){
		if( data != null && !data.isEmpty() ){
			locationIPs = new ArrayList<>();
			for( DataFormat ipData : data){

                WAFIP ip = new WAFIP( ipData );
				locationIPs.add( ip );
			}
		}
	}

	private void initCoordinate( Collection<DataFormat> data ){
		if( data != null && !data.isEmpty() ){
			coordinateLocationList = new ArrayList<>();
			for( DataFormat coordinateData : data){

                WAFCoordinateLocation coordinateLocation = null;
                int type = WAFCommonUtil.toInt( coordinateData.get(WAFCoordinateLocation.TYPE) );
                // The coordinate TYPE is used as an ordinal: 0 gives a plain coordinate and 1 an
                // area coordinate with RADIUS; any value outside 0 to 1 throws
                // ArrayIndexOutOfBoundsException here.
                WAFCoordinateLocation.COORDINATE_TYPE coordinateType = WAFCoordinateLocation.COORDINATE_TYPE.values()[type];
                switch ( coordinateType ) {
                    case COORDINATE_LOCATION:
                        coordinateLocation = new WAFCoordinateLocation( coordinateData );
                        break;
					case AREA_COORDINATE:
						coordinateLocation = new WAFAreaCoordinate( coordinateData );
						break;
                    default:
                        break;
                }
				coordinateLocationList.add(coordinateLocation);
			}
		}
	}

	/**
	 * Empty or null lists are left out, and every key written is one the constructor reads, so the
	 * output can be passed back to the constructor.
	 */
	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put( NAME, getName() );
		data.put( TYPE, getType() );

		if( locationIPs != null && !locationIPs.isEmpty() ){
			Collection<DataFormat> ipData = new ArrayList<>();
			for( WAFIP ip : getLocationIPs() ) {
				ipData.add( ip.getData( formatter ) );	
			}
			
			data.putChildViaFormat( IP_LIST , ipData );
		}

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
