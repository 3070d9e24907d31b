/*
 * Base class for a callback listener: a subclass implements handle, and the manager runs
 * onCBStart, handle and onCBEnd for each event on the listener's own pool. The constructors copy
 * the product, category name and API name out of their arguments at construction, so a later
 * setCustomApiName on the Category enum does not reach a listener that already exists.
 */
package com.adventnet.wms.common.service.callback;

import com.adventnet.wms.common.WmsService;

public abstract class AbsServiceCBListener
{
    private String prd, category,apiName, listener;
    /**
     * corePool defaults to 1 and is read by the manager only in registerListener, so
     * setCorePoolSize must be called before registration to have any effect.
     */
    private int corePool = 1, maxConnCBRequest;
    /**
     * Both stay 0 until updated; the renewal thread compares them with the current time in
     * milliseconds, so 0 reads as long stale.
     */
    private long lastProcessedTime,lastRegisteredTime;
    
    @Deprecated //Use the other constructor instead
    public AbsServiceCBListener(String prd, WMSServiceCBConstants.Category category, String listener, int maxConnCBRequest)
    {
        this.prd=prd;
        this.apiName=category.getAPIName();
        this.category=category.getCategory();
        this.listener=listener;
        this.maxConnCBRequest=maxConnCBRequest;
    }
    
    public AbsServiceCBListener(WmsService service, WMSServiceCBConstants.Category category, String listener, int maxConnCBRequest)
    {
        this.prd=service.getPrd();
        this.apiName=category.getAPIName();
        this.category=category.getCategory();
        this.listener=listener;
        this.maxConnCBRequest=maxConnCBRequest;
    }
    
    public abstract void handle(WMSServiceCBEvent event, ServiceCBResponse response);
    
    public void onCBStart() {}
    
    public void onCBEnd() {}
    
    public void setCorePoolSize(int size)
    {
        corePool=size; 
    }
    
    public String getPrd()
    {
        return prd;
    }
    
    public String getCategory()
    {
        return category;
    }
    
    public String getAPIName()
    {
        return apiName;
    }
    
    public String getListener()
    {
        return listener;
    }
    
    public int getCorePoolSize()
    {
        return corePool;
    }
    
    public int getMaxConnCBRequest()
    {
       return maxConnCBRequest; 
    }
    
    public void updateLastProcessedTime(){
        lastProcessedTime = System.currentTimeMillis();
    }
    public long getLastProcessedTime(){
        return lastProcessedTime;
    }
    public void updateLastRegisteredTime(){
        lastRegisteredTime = System.currentTimeMillis();
    }
    public long getLastRegisteredTime(){
        return lastRegisteredTime;
    }

 
}
