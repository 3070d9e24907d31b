package com.zoho.database.jdbc;

/**
 * Constants used by the database connector.
 */
public interface DBConnectorConstants 
{
	//Local host name
    public static final String LOCALHOST = "localhost";

    //Hostname regex
    public static final String HOSTNAMEREGEX = "<HOSTNAME>";

    //Port regex
    public static final String PORTREGEX = "<PORT>";

    //Port Not allocated code
    public static final int PORT_NOT_ALLOCATED = -1;

    //Local port
    public static final int LOCALPORT = 0;
}
