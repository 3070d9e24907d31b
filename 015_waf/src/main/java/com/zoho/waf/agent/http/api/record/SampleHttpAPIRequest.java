/*
 * Holds one sampled HTTP API request: its name, URI, method, content type, the request components,
 * and an optional response. It turns it into a DataFormat for the record batches.
 * initRequestComponetData converts a multi-valued parameter map into components. getData nests the
 * component array and the response, then adds the plain fields.
 */
package com.zoho.waf.agent.http.api.record;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;

public class SampleHttpAPIRequest {

    private static final String URI = "URI";
    private static final String NAME = "NAME";
    private static final String METHOD = "METHOD";
    private static final String REQUEST_CONTENT_TYPE = "REQUEST_CONTENT_TYPE";
    private static final String REQUEST_COMPONENTS = "REQUEST_COMPONENTS";
    private static final String RESPONSE = "RESPONSE";

    private static final int DEFAULT_INDEX = 0;

    private String uri;
    private String method;
    private String contentType;
    private String name;

    private Collection<SampleHttpAPIRequestComponent> requestComponentList;
    private SampleHttpAPIResponse response;

    public SampleHttpAPIRequest(String name, String uri, String method, String contentType) {
        this.name = name;
        this.uri = uri;
        this.method = method;
        this.contentType = contentType;
    }

    /**
     * For each key, only the value at index 0 is kept, and keys with an empty array are skipped.
     * For example, {"q": ["a","b"], "x": []} with type "PARAM" gives one component (q, a, PARAM).
     * Calls with different types append to the same list.
     */
    public void initRequestComponetData(Map<String, String[]> componets, String componetType) {
        String[] values;
        SampleHttpAPIRequestComponent requestComponent;
        for (String key : componets.keySet()) {
            values = componets.get(key);
            if (values.length <= DEFAULT_INDEX) {
                continue;
            }
            requestComponent = new SampleHttpAPIRequestComponent(key, values[DEFAULT_INDEX], componetType);
            if (requestComponentList == null) {
                requestComponentList = new ArrayList<>();
            }
            requestComponentList.add(requestComponent);
        }
    }

    public void initResponse() {
    }

    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = formatter.newInstance();

        // REQUEST_COMPONENTS is left out entirely when there are no components, rather than
        // written as an empty array.
        if (requestComponentList != null && !requestComponentList.isEmpty()) {
            JSONArray requestComponetArr = new JSONArray();
            for (SampleHttpAPIRequestComponent component : requestComponentList) {
                requestComponetArr.put(component.getData(formatter).getOriginal());
            }
            data.put(REQUEST_COMPONENTS, requestComponetArr);
        }

        // Components are unwrapped through getOriginal into a JSONArray, but the response is put
        // as its DataFormat object.
        if (response != null) {
            data.put(RESPONSE, response.getData(formatter));
        }

        // METHOD, NAME and URI are always written, even when null. REQUEST_CONTENT_TYPE is written
        // only when set.
        data.put(METHOD, method);
        data.put(NAME, name);
        data.put(URI, uri);
        if (contentType != null) {
            data.put(REQUEST_CONTENT_TYPE, contentType);
        }
        return data;
    }
}
