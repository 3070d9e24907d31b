package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The text form of the data passed over WMS (the message frames of the push channel, request and
 * response headers): JSON. getString writes a Map (Hashtable), a List (ArrayList), an array, a String,
 * a number or a boolean; getObject reads it back as Hashtable, ArrayList, String, Integer/Long/Double
 * (or BigInteger/BigDecimal when larger) and Boolean. Null members are left out (a Hashtable holds no nulls).
 * Text that is not in this form (an empty body) reads as null.
 */
public class HttpDataWraper {

    public static String getString(Object data) {
        return JSONObject.valueToString(data);
    }

    public static Object getObject(String data) {
        if (data == null) {
            return null;
        }
        try {
            return toJava(new JSONTokener(data).nextValue());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A service callback event from its wrapped table (api, prd, category, listener, opr).
     */
    public static WMSServiceCBEvent getWMSServiceCBEvent(String data) {
        Hashtable table = (Hashtable) getObject(data);
        return new WMSServiceCBEvent((String) table.get("api"), (String) table.get("prd"), (String) table.get("category"), (String) table.get("listener"), (String) table.get("opr"));
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Hashtable<String, Object> table = new Hashtable<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object member = toJava(json.get(key));
                if (member != null) {
                    table.put(key, member);
                }
            }
            return table;
        }
        if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>(json.length());
            for (int i = 0; i < json.length(); i++) {
                list.add(toJava(json.get(i)));
            }
            return list;
        }
        return JSONObject.NULL.equals(value) ? null : value;
    }
}
