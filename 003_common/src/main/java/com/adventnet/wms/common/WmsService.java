package com.adventnet.wms.common;

/**
 * A product (prd) that uses the WMS services.
 */
public class WmsService {

    private final String prd;

    public WmsService(String prd) {
        this.prd = prd;
    }

    public String getPrd() {
        return prd;
    }
}
