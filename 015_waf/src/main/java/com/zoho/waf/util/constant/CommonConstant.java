package com.zoho.waf.util.constant;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Constants used across the WAF.
 */
public class CommonConstant {

	public static final Charset STD_CHARSET = StandardCharsets.UTF_8;
}
