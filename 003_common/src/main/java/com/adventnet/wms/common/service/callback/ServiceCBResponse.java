package com.adventnet.wms.common.service.callback;

/**
 * The answer of a listener to a service callback: a code (200 unless set) and optional data.
 */
public class ServiceCBResponse
{
    private String responseCode = "200";
    private Object responseData = null;

    public String getResponseCode()
    {
        return responseCode;
    }

    public void setResponseCode(String responseCode)
    {
        this.responseCode = responseCode;
    }

    public Object getResponseData()
    {
        return responseData;
    }

    public void setResponseData(Object responseData)
    {
        this.responseData = responseData;
    }
}
