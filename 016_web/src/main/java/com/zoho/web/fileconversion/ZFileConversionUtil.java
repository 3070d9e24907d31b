/*
 * Holds a class-level logger and has no other members.
 */
package com.zoho.web.fileconversion;

import java.util.logging.Logger;

public class ZFileConversionUtil
{
    private static final Logger LOGGER = Logger.getLogger(ZFileConversionUtil.class.getName());
}
