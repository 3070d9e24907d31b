/*
 * Models one connector error as a numeric code, a name, a message key and an HTTP status, and
 * keeps a process-wide registry of every instance built. The package-private constructor sets the
 * final fields and then records the instance in three concurrent static maps. It logs SEVERE when
 * an entry already sits under the same numeric code, and equality and hashing use the name only.
 */
package com.zoho.web.error;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZWebConnectorErrorCode
{
    
	/**
	 * addToGlobal keys all three maps by errorCode, which the raw Map parameter boxes to Integer.
	 */
	private static final ConcurrentHashMap<Integer,ZWebConnectorErrorCode> ERRORCODES = new ConcurrentHashMap<>(2000);
	private static final ConcurrentHashMap<String, ZWebConnectorErrorCode> ERRORNAMES = new ConcurrentHashMap<>(2000);
	private static final ConcurrentHashMap<String, ZWebConnectorErrorCode> ERRORMSGKEYS = new ConcurrentHashMap<>(2000);
	private static final Logger LOGGER = Logger.getLogger(ZWebConnectorErrorCode.class.getName());
	
	
	public final int errorCode;
	public final String errorName;
	public final String errorNameArgs;
	public final int httpStatusCode;
	
	ZWebConnectorErrorCode(int errorCode, String errorNameArg, String errorNameArgs, int httpStatusCode)
	{
		this.errorCode = errorCode;
		this.errorName = errorNameArg;
		this.httpStatusCode = httpStatusCode;
		this.errorNameArgs = errorNameArgs;
		
		addToGlobal(ERRORCODES,this,"error code");
		addToGlobal(ERRORNAMES,this,"error code");
		addToGlobal(ERRORMSGKEYS,this,"msg key");
	}
	private static void addToGlobal(Map globalMap,ZWebConnectorErrorCode errCode,String propName)
	{
		// put returns the earlier value stored under the same code, so a non-null result means two
		// instances share a code. The new one replaces the old, and only the log records it.
		ZWebConnectorErrorCode old = (ZWebConnectorErrorCode)globalMap.put(errCode.errorCode,errCode);
		if(old!=null)
		{
			LOGGER.log(Level.SEVERE,"#######WRONG: An error with the same {0} already exists. New: {1} and old : {2}",new Object[]{propName, errCode, old });
		}
	}
    @Override
    public String toString() 
    {
        return "{"+errorCode+errorName+"}";
    }
    public int getErrorCode()
    {
    	return errorCode;
    }

    @Override
    public int hashCode()
    {
        // Hashing uses errorName to stay consistent with equals, so two instances with the same
        // name but different codes count as equal.
        return errorName.hashCode();
    }

    @Override
    public boolean equals(Object errCode)
    {
        if(errCode == this){
        	return true;
        }
        if(!(errCode instanceof ZWebConnectorErrorCode))
        {
        	return false;
        }
        ZWebConnectorErrorCode other = (ZWebConnectorErrorCode) errCode;
        return  other.errorName.equals(this.errorName);
    }

    
}
