/*
 * Holds the shared names used by the callback code: WCP pool and context suffixes, servlet paths,
 * the key delimiter, the service categories with their API names, and error codes with their
 * labels. Pool names are built as API name + "-" + suffix, e.g. wmsapi-servicecb.
 */
package com.adventnet.wms.common.service.callback;

public class WMSServiceCBConstants
{
    public static final String SERVICE_CB_POOL_NAME="servicecb";
    public static final String SERVICE_CB_CONTEXT_NAME="servicecbengine";
    public static final String REGISTER_SERVLET_URL="scn/registerservicecb";
    public static final String SEND_REQUEST_TO_ALS_URL="scn/sendcbtoals";
    public static final String SERVICE_CB_API_SERVLET_URL="scn/sendservicecb";
    public static final String SEND_CB_RESPONSE_URL="scn/callback";
    public static final String RKEY_DELIMITER="-";
    
    public enum Category
    {
        /**
         * The first string is the category name placed in subscriber records; the second is the
         * API name that prefixes the pool and context names.
         */
        WMS("WMS","wmsapi"),//NO I18N
        PNS("Push Notification","PNSAPI"),//NO I18N
        RTCP("RTCP","rtcpapi"),//NO I18N
        PRERTCP("PRERTCP","prertcpapi"),//NO I18N
        DMS("DMS","dmsapi"),//NO I18N
        PREDMS("PREDMS","predmsapi"),//NO I18N
        ZVPTURN("ZVPTURN","zvpturnapi"),//NO I18N
        PUBSUB("PUBSUB","psbapi"),//NO I18N
        ;
        private String category,apiName;
        
        private Category(String category,String apiName)
        {
            this.category=category;
            this.apiName=apiName;
        }
        
        /**
         * Enum constants are single shared instances, so this changes the API name for every later
         * user of the constant in the JVM; listeners already built keep the name they copied.
         */
        public void setCustomApiName(String apiName)
        {
            this.apiName = apiName; 
        }
        
        public String getCategory()
        {
            return category;
        }
        
        public String getAPIName()
        {
            return apiName;
        }
    }
    public enum ERROR
    {
        PRD_NOT_REGISTERED("601","prd missing"),
        LISTENER_NOT_REGISTERED("602","listener not registered"),
        ;
        private String errorCode,errorName;
        
        private ERROR(String errorCode,String errorName)
        {
            this.errorCode=errorCode;
            this.errorName=errorName;
        }
        public String getErrorCode()
        {
            return errorCode;
        }
        
        public String getErrorName()
        {
            return errorName;
        }
    }
}
