/*
 * Constant values for the web connector: file extensions and type labels, authentication,
 * pagination, HTTP method and parameter codes, payload and content-type names, and a connect
 * timeout. As interface fields they are implicitly public static final, and all but the four
 * arrays are compile-time constants, so callers get the values copied in at compile time and must
 * be recompiled when one changes.
 */
package com.zoho.web.constants;

public interface ZWebConstants
{

    /**
     * These two arrays line up with the CSV, JSON and XML codes below: FILE_EXT[JSON] is ".json"
     * and FILE_TYPE[JSON] is "JSON", so keep all three orders aligned.
     */
    String[] FILE_EXT  = {".csv",".json",".xml"};
    String[] FILE_TYPE = {"CSV", "JSON", "XML"};

    String FILE_EXT_CSV = ".csv";
    String FILE_EXT_JSON = ".json";
    String FILE_EXT_XML = ".xml";

    String FILE_TYPE_CSV = "CSV";
    String FILE_TYPE_JSON = "JSON";
    String FILE_TYPE_XML = "XML";

    String FILE_PATH = "./files/";

    int CSV = 0;
    int JSON = 1;
    int XML = 2;


    //Auth Types
    int BASIC = 1;
    int OAUTH1 = 2;
    int OAUTH2 = 3;
    int DIGEST = 4;
    int HAWK = 5;
    int AWSSIGNATURE = 6;

    String CON_CHAR_SET = "UTF-8";

    //Payload
    String PAYLOAD_TYPE = "TYPE";
    String PAYLOAD_VALUE = "VALUE";

    /**
     * This array lines up with CONTENT_TYPE_MAP by position, so index 2 pairs "TEXT" with
     * "text/plain".
     */
    String[] PAYLOAD_TYPE_MAP = {"JSON", "XML", "TEXT"};

    String[] CONTENT_TYPE_MAP = {"application/json", "application/xml", "text/plain"};

    String CONTENTTYPE_STRING = "Content-Type";
    
    //Pagination types
    String PAGINATION_TYPE = "TYPE";

    int PAGE_NUMBER = 0;
    int OFFSET_LIMIT = 1;
    int NEXT_PAGE_LINK = 2;

    //Pagination No Of Request
    String PAGINATION_NO_OF_REQUEST = "NUMBEROFREQUEST";

    int CONN_TIMEOUT = 60 * 1000; //60 seconds

    String URL_METHOD_POST = "POST";
    String URL_METHOD_GET = "GET";

    int GET_METHOD  = 0;
    int POST_METHOD = 1;
    
    int PARAMNAME     = 0;
    int PARAMVAL      = 1;
    int PARAMTYPE     = 2;
    int URLMETHOD     = 3;
    int DYNAMICTYPE   = 4;
    
    int PARAMETER = 0;
    int HEADER    = 1;
    
    int CURRENT_DATE = 1;
    int CURRENT_TIME = 2;
    int CURRENT_DATET_TIME = 3;
    int LAST_SYNCED_DATE = 4;
    int LAST_SYNCED_TIME = 5;
    int LAST_SYNCED_DATE_TIME = 6;
    


}
