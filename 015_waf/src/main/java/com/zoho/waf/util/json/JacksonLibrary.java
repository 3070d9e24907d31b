package com.zoho.waf.util.json;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The Jackson object mapper the agent writes its stats with.
 */
public class JacksonLibrary {

	public static final ObjectMapper MAPPER = new ObjectMapper();
}
