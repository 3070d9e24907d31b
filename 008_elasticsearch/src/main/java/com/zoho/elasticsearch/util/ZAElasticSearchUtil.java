package com.zoho.elasticsearch.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * ElasticSearch Util for getting the string response from the input stream.
 */
public class ZAElasticSearchUtil 
{
    /**
     * This GET String Response From InputStream
     *
     * @param  is  input stream from connection API
     * @return returns json data in string format, lines joined without separators;
     *         empty string if the stream is null
     */
    public static String getStringResponseFromInputStream(InputStream is) throws Exception 
    {
        // A null stream yields an empty string, never null.
        String response = "";
        if (is != null) 
        {
            // Always decodes as UTF-8.
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder responseStrBuilder = new StringBuilder();

            String st;
            // readLine drops line terminators, so lines are joined with nothing between them; JSON
            // still parses because raw newlines can only sit between tokens.
            while ((st = streamReader.readLine()) != null)
                responseStrBuilder.append(st);

            response = responseStrBuilder.toString();
        }
        
        return response;
    }
}
