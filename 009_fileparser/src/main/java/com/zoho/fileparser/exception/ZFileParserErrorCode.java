package com.zoho.fileparser.exception;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Describes one parser error. Each instance registers itself in static maps when constructed, so
 * creating one has a global effect for the life of the JVM.
 */
public class ZFileParserErrorCode {

    /**
     * All three maps are keyed by the numeric errorCode (see addToGlobal). Each starts with an
     * initial capacity of 2000.
     */
    private static final ConcurrentHashMap<Integer, ZFileParserErrorCode> ERRORCODES = new ConcurrentHashMap<>(2000);
    private static final ConcurrentHashMap<String, ZFileParserErrorCode> ERRORNAMES = new ConcurrentHashMap<>(2000);
    private static final ConcurrentHashMap<String, ZFileParserErrorCode> ERRORMSGKEYS = new ConcurrentHashMap<>(2000);

    private  static final Logger LOGGER = Logger.getLogger(ZFileParserErrorCode.class.getName());

    public final int errorCode;
    public final String errorName;
    public final String errorMsgKey;
    public final int httpStatusCode;
    public final boolean localizeValues;

    /**
     * Creates an error code with an empty message key
     * @param errorCodeArg unique error code for the error
     * @param errorNameArg unique error name for the error
     * @param httpStatusCodeArg corresponding http status code of the error
     */
    public ZFileParserErrorCode(int errorCodeArg, String errorNameArg, int httpStatusCodeArg) {
        this(errorCodeArg, errorNameArg, "", httpStatusCodeArg,false);
    }

    /**
     * Creates an error code with the given message key
     * @param errorCodeArg unique error code for the error
     * @param errorNameArg unique error name for the error
     * @param errorMsgKeyArg default key to get the localized default msg
     * @param httpStatusCodeArg corresponding http status code of the error
     */
    public ZFileParserErrorCode(int errorCodeArg, String errorNameArg, String errorMsgKeyArg, int httpStatusCodeArg) {
        this(errorCodeArg, errorNameArg, errorMsgKeyArg, httpStatusCodeArg,false);
    }

    /**
     * Creates an error code with the given message key
     * @param errorCodeArg unique error code for the error
     * @param errorNameArg unique error name for the error
     * @param errorMsgKeyArg key to get the localized msg
     * @param httpStatusCodeArg corresponding http status code of the error
     * @param localizeValuesArg set this true to localize the replaced values (if any)
     */
    public ZFileParserErrorCode(int errorCodeArg, String errorNameArg, String errorMsgKeyArg, int httpStatusCodeArg, boolean localizeValuesArg) {
        errorCode = errorCodeArg;
        errorName = errorNameArg;
        errorMsgKey = errorMsgKeyArg;
        httpStatusCode = httpStatusCodeArg;
        localizeValues = localizeValuesArg;

        // Registration runs only after every field is assigned, so the duplicate log line can
        // print a complete toString of this instance.
        addToGlobal(ERRORCODES, this, "error code");
        addToGlobal(ERRORNAMES, this, "error code");
        addToGlobal(ERRORMSGKEYS, this, "msg key");
    }

    /**
     * Keys by errCode.errorCode in whichever map is passed. A repeated code is logged at INFO and
     * the newer instance replaces the older one; nothing is thrown.
     */
    private static void addToGlobal(Map globalMap, ZFileParserErrorCode errCode, String propName) {
        ZFileParserErrorCode old = (ZFileParserErrorCode) globalMap.put(errCode.errorCode, errCode);
        if(old != null) {
            String msg = "#######WRONG: An error with the same "+propName+" already exists. New: "+errCode+" and old : "+old; //No I18N
            LOGGER.log(Level.INFO, msg);
        }
    }

    @Override
    public String toString() {
        return "{"+errorCode+","+errorName+","+errorMsgKey+","+httpStatusCode+"}"; //No I18N
    }

    @Override
    public boolean equals(Object errCode) //equal check is done only with error name
    {
        if (errCode == this)
        {
            return true;
        }
        if (!(errCode instanceof ZFileParserErrorCode))
        {
            return false;
        }
        ZFileParserErrorCode other = (ZFileParserErrorCode) errCode;
        return Objects.requireNonNull(other).errorName.equals(errorName);
    }

    @Override
    public int hashCode() {
        return errorCode;
    }
}
