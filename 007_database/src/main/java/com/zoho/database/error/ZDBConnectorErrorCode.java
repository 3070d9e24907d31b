/*
 * Defines error codes that pair a numeric code and a name with an HTTP status and a localization
 * flag. Each constructor call registers the new instance in three static concurrent maps. If an
 * entry with the same key is already there, it logs at SEVERE and the newer instance replaces the
 * old one. Hash codes come from the numeric code alone.
 */
package com.zoho.database.error;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZDBConnectorErrorCode
{
	/**
	 * Each map starts with capacity 2000; nothing here removes entries, so every code constructed
	 * stays reachable while the class is loaded.
	 */
	private static final ConcurrentHashMap<Integer, ZDBConnectorErrorCode> ERRORCODES = new ConcurrentHashMap<>(2000);
	private static final ConcurrentHashMap<String, ZDBConnectorErrorCode> ERRORNAMES = new ConcurrentHashMap<>(2000);
	private static final ConcurrentHashMap<String, ZDBConnectorErrorCode> ERRORMSGKEYS = new ConcurrentHashMap<>(2000);
	private static final Logger LOGGER = Logger.getLogger(ZDBConnectorErrorCode.class.getName());

	public final int errorCode;
	public final String errorName;
	public final int httpStatusCode;
	public final boolean localizeValues;

	public ZDBConnectorErrorCode(int errorCodeArg, String errorNameArg, int httpStatusCodeArg) {
		this(errorCodeArg, errorNameArg, httpStatusCodeArg, false);
	}

	public ZDBConnectorErrorCode(int errorCodeArg, String errorNameArg, int httpStatusCodeArg, boolean localizeValuesArg) {
		this.errorCode = errorCodeArg;
		this.errorName = errorNameArg;
		this.httpStatusCode = httpStatusCodeArg;
		this.localizeValues = localizeValuesArg;

		addToGlobal(ERRORCODES, this, "error code");
		addToGlobal(ERRORNAMES, this, "error code");
		addToGlobal(ERRORMSGKEYS, this, "msg key");
	}

	/**
	 * put returns the entry it displaced, if any; propName only labels the log line.
	 */
	private static void addToGlobal(Map globalMap, ZDBConnectorErrorCode errCode, String propName) {
		ZDBConnectorErrorCode old = (ZDBConnectorErrorCode) globalMap.put(errCode.errorCode, errCode);
		if (old != null) {
			LOGGER.log(Level.SEVERE, "#######WRONG: An error with the same {0} already exists. New: {1} and old : {2}", new Object[] { propName, errCode, old });
		}
	}

	@Override
	public String toString() {
		// Example: CONNECTION_TIMED_OUT prints as {100001,CONNECTION_TIMED_OUT,408}.
		return "{" + errorCode + "," + errorName + "," + httpStatusCode + "}";
	}

	@Override
	public boolean equals(Object errCode) {
		if (errCode == this) {
			return true;
		} else if (errCode instanceof ZDBConnectorErrorCode) {
			return false;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Integer.hashCode(errorCode);
	}
}
