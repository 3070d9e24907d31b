/*
 * Buffers sampled API requests in memory and writes them as one JSON array to the local cache
 * store when five have built up. addSampleRequest creates the list on first use and triggers the
 * write. writeAPIAccessRecordToLocalStore turns each request's JSON form into an array element and
 * hands the array to the store.
 */
package com.zoho.waf.agent.http.api.record;

import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

import org.json.JSONArray;

public class APIAccessRecord {

    private static final Logger LOGGER = Logger.getLogger(APIAccessRecord.class.getName());

    private WAFLocalCacheStore localCatche;
    private Collection<SampleHttpAPIRequest> apiRequestList;

    public APIAccessRecord(WAFLocalCacheStore localCatche) {
        this.localCatche = localCatche;
    }

    public void writeAPIAccessRecordToLocalStore() {
        JSONArray apiRecordArr = new JSONArray();
        for (SampleHttpAPIRequest api : apiRequestList) {
            apiRecordArr.put(api.getData(FormatFactory.JSON).getOriginal());
        }
        localCatche.storeAPIRecord(apiRecordArr);
    }

    public void addSampleRequest(SampleHttpAPIRequest apiRequest) {
        if(apiRequestList == null) {
            apiRequestList = new ArrayList<>();
        }
        apiRequestList.add(apiRequest);
        // The write fires on the fifth add, and the list is cleared right after, so each request
        // goes to the store in only one batch.
        if(apiRequestList.size() >= 5) {
            writeAPIAccessRecordToLocalStore();
            apiRequestList.clear();
        }
    }
}
