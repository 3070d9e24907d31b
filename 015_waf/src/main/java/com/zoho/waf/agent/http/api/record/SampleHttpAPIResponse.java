/*
 * Holds the captured response of a sampled API request: status code, message, body, and a numeric
 * content-type code. getData writes all four into a fresh DataFormat.
 */
package com.zoho.waf.agent.http.api.record;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class SampleHttpAPIResponse {

    private static final String RESPONE_MESSAGE = "RESPONSE_MESSAGE";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_CONTENT_TYPE = "RESPONSE_CONTENT_TYPE";
    private static final String RESPONSE_BODY = "RESPONSE_BODY";

    private String responseMessage;
    private int responseCode;
    private String responseBody;
    /**
     * The content type is kept as the int passed in, not as a media-type string, and is written
     * out unchanged.
     */
    private int responseContentType;

    public SampleHttpAPIResponse(int responseCode, String responseMessage, String responseBody, int contentType,
            long timeTaken) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseBody = responseBody;
        responseContentType = contentType;
    }

    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = formatter.newInstance();
        // All four keys are always written. A null message or body is passed to the formatter as
        // is.
        data.put(RESPONSE_CODE, responseCode);
        data.put(RESPONE_MESSAGE, responseMessage);
        data.put(RESPONSE_CONTENT_TYPE, responseContentType);
        data.put(RESPONSE_BODY, responseBody);
        return data;
    }
}
