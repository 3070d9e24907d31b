/*
 * Holds the JSON key under which a file credential map is stored.
 */
package com.zoho.agent.datasource.file;

public interface FileConstants {
	
	public String FILEDATASOURCE = "FILEDATASOURCE";

}
