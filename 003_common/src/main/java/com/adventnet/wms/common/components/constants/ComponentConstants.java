package com.adventnet.wms.common.components.constants;

/**
 * Error codes the components record (StatsDB.recordError).
 */
public class ComponentConstants {

    public enum StatsDB {
        STATRECORD_COL_HEADER_MALFORMED("101"),
        STATRECORD_ERR_IN_ADD_DATA("102"),
        STATRECORD_ARRAY_OUT_OF_BOUNDS_EXCEPTION("103"),
        STATRECORD_STRING_TO_BYTE_CONVERSION_ERROR("104"),
        STATRECORD_SEND_DATA_TO_DISPATCHER_ERROR("105"),
        STATRECORD_OUTOFBOUNDSEXCEPTION_IN_ADD_DATA("106"),
        STATRECORD_DISPTACH_UNKNOWN_ERR("107"),
        ENCODE_VALUE_EXCEPTION("108");

        private final String errorCode;

        StatsDB(String errorCode) {
            this.errorCode = errorCode;
        }

        public static String getModuleCode() {
            return "statsdb";
        }

        public String getErrorCode() {
            return errorCode;
        }
    }
}
