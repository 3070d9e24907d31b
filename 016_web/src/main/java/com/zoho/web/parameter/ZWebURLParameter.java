/*
 * Applies HTTP request headers to a connection and models single URL query or header parameters.
 * setHeaders writes the fixed User-Agent and Accept defaults before the caller's headers.
 * getURLParamListAsObjectArray turns Object[] rows, such as those ZWebPaginationParameter builds,
 * into parameter objects, and getParameterAsString renders one parameter as an encoded name=value
 * pair.
 */
package com.zoho.web.parameter;

import com.zoho.security.api.wrapper.URLWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ZWebURLParameter {

    /**
     * A shared mutable static map read by both setDefaultHeaders overloads; any change to it
     * affects every later request.
     */
    public static final HashMap<String, String> DEFAULT_HEADERS = new HashMap<>();

    static {
        DEFAULT_HEADERS.put("User-Agent", "Zoho_Analytics");
        DEFAULT_HEADERS.put("Accept", "*/*");
    }

    public static final int PARAMETER = 0;
    public static final int HEADER = 1;

    public String parameterName;
    public String parameterValue;
    /**
     * Holds PARAMETER (0) or HEADER (1).
     */
    public int type;
    public String method;
    public int dynamicType;

    public static void setHeaders(URLConnection conn, HashMap<String, String> userHeaders) {
        // Defaults go first so that, since URLConnection.setRequestProperty replaces an existing
        // value, a caller header with the same name wins. A null userHeaders throws
        // NullPointerException after the defaults are set, and URLConnection rejects these calls
        // once connected.
        setDefaultHeaders(conn);

        Set<Map.Entry<String, String>> entrySet = userHeaders.entrySet();
        Iterator<Map.Entry<String, String>> itr = entrySet.iterator();
        while (itr.hasNext()) {
            Map.Entry<String, String> header = itr.next();
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    public static void setHeaders(URLWrapper conn, HashMap<String, String> userHeaders) {
        // Same order as the URLConnection overload: defaults first, then the caller's headers.
        setDefaultHeaders(conn);
        Set<Map.Entry<String, String>> entrySet = userHeaders.entrySet();
        Iterator<Map.Entry<String, String>> itr = entrySet.iterator();
        while (itr.hasNext()) {
            Map.Entry<String, String> header = itr.next();
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    private static void setDefaultHeaders(URLConnection conn) {
        Set<Map.Entry<String, String>> entrySet = DEFAULT_HEADERS.entrySet();
        Iterator<Map.Entry<String, String>> itr = entrySet.iterator();
        while (itr.hasNext()) {
            Map.Entry<String, String> header = itr.next();
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    private static void setDefaultHeaders(URLWrapper conn) {
        Set<Map.Entry<String, String>> entrySet = DEFAULT_HEADERS.entrySet();
        Iterator<Map.Entry<String, String>> itr = entrySet.iterator();
        while (itr.hasNext()) {
            Map.Entry<String, String> header = itr.next();
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    public static ZWebURLParameter[] getURLParamListAsObjectArray(ArrayList<Object[]> additionalParams, String method) {
        Object[] paramObjectArray;
        // A null list and an empty list both give null rather than an empty array, so callers must
        // check for null.
        if (additionalParams != null && !additionalParams.isEmpty()) {

            ZWebURLParameter[] params = new ZWebURLParameter[additionalParams.size()];
            for (int i = 0; i < additionalParams.size(); i++) {
                paramObjectArray = additionalParams.get(i);
                params[i] = new ZWebURLParameter();

                // Row slots: 0 name, 1 value, 2 "HEADER" for a header and anything else for a
                // query parameter, 4 dynamic type as numeric text; slot 3 is ignored. A null slot
                // throws NullPointerException and non-numeric slot 4 throws NumberFormatException.
                String name = paramObjectArray[0].toString();
                params[i].setParameterName(name);
                params[i].setParameterValue(paramObjectArray[1].toString());
                params[i].setType(paramObjectArray[2].toString().equals("HEADER") ? 1 : 0);
                params[i].setMethod(method);
                params[i].setDynamicType(Integer.parseInt(paramObjectArray[4].toString()));
            }
            return params;
        }
        return null;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setDynamicType(int dynamicType) {
        this.dynamicType = dynamicType;
    }

    public String getParameterAsString() throws UnsupportedEncodingException {

        String paramName;
        try {
            // Decoding before encoding means raw and already-encoded input both end up encoded
            // once: "a b" and "a%20b" both become "a+b", and a literal plus is read as a space.
            // Text that cannot be decoded, such as "50%", is used raw and encodes to "50%25".
            paramName = URLDecoder.decode(this.parameterName, "UTF-8");
        } catch (Exception e) {
            paramName = this.parameterName;
        }

        String paramValue;
        try {
            paramValue = URLDecoder.decode(this.parameterValue, "UTF-8");
        } catch (Exception e) {
            paramValue = this.parameterValue;
        }

        return URLEncoder.encode(paramName, "UTF-8") + "=" + URLEncoder.encode(paramValue, "UTF-8");
    }
}
