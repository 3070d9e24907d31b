/*
 * Error descriptor holding a numeric code, name, message key, HTTP status and localize flag. Its
 * constructor registers every instance in three static maps, so any instance, including one built
 * at runtime, replaces an existing entry under the same key and logs the clash at INFO. Equality
 * goes by name, while the hash is the numeric code.
 */
package com.zoho.agent.exception.errorcode;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZRAgentErrorCode  {

    private static final ConcurrentHashMap<Integer, ZRAgentErrorCode> ERRORCODES = new ConcurrentHashMap<>(2000);
    private static final ConcurrentHashMap<String, ZRAgentErrorCode> ERRORNAMES = new ConcurrentHashMap<>(2000);
    private static final ConcurrentHashMap<String, ZRAgentErrorCode> ERRORMSGKEYS = new ConcurrentHashMap<>(2000);

    private static final Logger LOGGER =Logger.getLogger(ZRAgentErrorCode.class.getName());

    public final int errorCode;
    public final String errorName;
    public final String errorMsgKey;
    public final int httpStatusCode;
    public final boolean localizeValues;

    public ZRAgentErrorCode(int errorCodeArg, String errorNameArg, String errorMsgKeyArg, int httpStatusCodeArg) {
        this(errorCodeArg, errorNameArg, errorMsgKeyArg, httpStatusCodeArg, false);
    }

    public ZRAgentErrorCode(int errorCodeArg, String errorNameArg, String errorMsgKeyArg, int httpStatusCodeArg, boolean localizeValuesArg) {
        this.errorCode = errorCodeArg;
        this.errorName = errorNameArg;
        this.errorMsgKey = errorMsgKeyArg;
        this.httpStatusCode = httpStatusCodeArg;
        this.localizeValues = localizeValuesArg;
        addToGlobal(ERRORCODES, this, "error code");
        addToGlobal(ERRORNAMES, this, "error code");
        addToGlobal(ERRORMSGKEYS, this, "msg key");
    }

    /**
     * Stores the entry under the numeric errorCode in each map, whatever key type the map
     * declares. An earlier entry for that key is replaced, and both entries are logged.
     */
    private static void addToGlobal(Map globalMap, ZRAgentErrorCode errCode, String propName) {
        ZRAgentErrorCode old = (ZRAgentErrorCode) globalMap.put(errCode.errorCode, errCode);
        if (old != null) {
            String msg = "#######WRONG: An error with the same "+propName + " already exists. New: "+errCode+" and old : "+old;
            LOGGER.log(Level.INFO, msg);
        }
    }

    @Override
    public String toString() {
        // Renders as {code,name,msgKey,status}, for example
        // {7216,UNKNOWN_ERROR,zrpt.unknown.js.error,400}, the form the clash message prints.
        return "{"+this.errorCode+","+this.errorName+","+this.errorMsgKey+","+this.httpStatusCode+"}";
    }

    @Override
    public boolean equals(Object errCode) {
        if (errCode == this) {
            return true;
        }
        if (!(errCode instanceof ZRAgentErrorCode)) {
            return false;
        }
        ZRAgentErrorCode other = (ZRAgentErrorCode) errCode;
        // Two codes are equal when their names match, whatever their numeric codes or message
        // keys.
        return Objects.requireNonNull(other).errorName.equals(this.errorName);
    }

    @Override
    public int hashCode() {
        return this.errorCode;
    }
}
