package com.zoho.waf.util;

import java.net.URI;
import java.net.URL;

/**
 * Interface to used to define various utilitities to convert specified object to another type of object.
 *
 */
public interface ObjectConverter<I, O>
{
    /**
     * Used to convert given object.
     */
    public O convert(I object) throws Exception;

    // To convert a string to a string.......................
    public static final ObjectConverter<String, String> STRING_CONVERTER = object -> object;

    // To convert a string object to boolean object.........
    public static final ObjectConverter<String, Boolean> BOOLEAN_CONVERTER = Boolean::parseBoolean;

    // To convert a string object to integer object.........
    public static final ObjectConverter<String, Integer> INTEGER_CONVERTER = Integer::parseInt;
    
    // To convert a string object to long object......... 
    public static final ObjectConverter<String, Long> LONG_CONVERTER = Long::parseLong;

    // To convert a string object to URI object.............
    public static final ObjectConverter<String, URI> URI_CONVERTER = URI :: new;

    // To convert a string object to URL object.............
    public static final ObjectConverter<String, URL> URL_CONVERTER = URL :: new;
}
