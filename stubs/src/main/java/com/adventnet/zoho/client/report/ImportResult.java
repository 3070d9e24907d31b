// Stands in for the maker's Zoho Analytics Java client (com.adventnet.zoho.client.report): the result of
// an import request, read from the server's JSON answer {"response":{"result":{"impIdStr":..,...}}}.
package com.adventnet.zoho.client.report;

import org.json.JSONObject;

public class ImportResult {

    private final JSONObject result;

    ImportResult(JSONObject result) {
        this.result = result;
    }

    /** The id of the (batch) import, sent back as ZOHO_IMPIDSTR with the next batch. */
    public String getImpIdStr() {
        return result.optString("impIdStr", null);
    }

    @Override
    public String toString() {
        return result.toString();
    }
}
