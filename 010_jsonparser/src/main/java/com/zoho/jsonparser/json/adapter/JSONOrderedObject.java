package com.zoho.jsonparser.json.adapter;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

/**
 * JSON object that keeps its keys in insertion order, so that columns and tables are written in the order they are read.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class JSONOrderedObject extends LinkedHashMap implements JSONAware, JSONStreamAware
{
    @Override
    public String toJSONString()
    {
        return JSONObject.toJSONString(this);
    }

    @Override
    public void writeJSONString(Writer out) throws IOException
    {
        JSONObject.writeJSONString(this, out);
    }

    @Override
    public String toString()
    {
        return toJSONString();
    }
}
