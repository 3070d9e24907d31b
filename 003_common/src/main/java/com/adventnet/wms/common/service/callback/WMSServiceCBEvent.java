package com.adventnet.wms.common.service.callback;

/**
 * A service callback sent by a WMS engine to a registered listener: the api, product, category,
 * listener and operation it is for. Read from wrapped data by HttpDataWraper.getWMSServiceCBEvent.
 */
public class WMSServiceCBEvent
{
    private final String apiName, prd, category, listener, opr;

    public WMSServiceCBEvent(String apiName, String prd, String category, String listener, String opr)
    {
        this.apiName = apiName;
        this.prd = prd;
        this.category = category;
        this.listener = listener;
        this.opr = opr;
    }

    /**
     * The name the listener is registered under: category.listener.
     */
    public String getEngine()
    {
        return category + "." + listener;
    }

    public String getAPIName()
    {
        return apiName;
    }

    public String getPrd()
    {
        return prd;
    }

    public String getCategory()
    {
        return category;
    }

    public String getListener()
    {
        return listener;
    }

    public String getOpr()
    {
        return opr;
    }
}
