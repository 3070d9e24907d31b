// Stands in for the maker's Zoho Analytics Java client (com.adventnet.zoho.client.report): helper reading
// a response body.
package com.adventnet.zoho.client.report;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ReportClientHelper {

    private ReportClientHelper() {
    }

    public static String getStringResponse(InputStream in) throws IOException {
        return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
