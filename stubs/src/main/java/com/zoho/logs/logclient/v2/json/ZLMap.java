// Stand-in for the Zoho Logs client's structured record (a map of field name to value), written from its callers.
package com.zoho.logs.logclient.v2.json;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ZLMap extends LinkedHashMap<String, Object> {

    @Override
    public String toString() {
        return new JSONObject(this).toString();
    }
}
