/*
 * Connects local callback listeners to a remote callback service over WCP. registerListener sets
 * up the connection pool and servlet once per API name and sends a register request, or an
 * unregister request in read-only mode. Outside read-only mode it also stores the listener and its
 * own executor under the key category.listener. Incoming events arrive through add, which runs a
 * CBHandler on the matching executor; in and out counts go to StatsDB. AutoRenewal threads re-send
 * registrations for listeners that have been idle, or not re-registered, too long, and rebuild the
 * pool if it has gone. All state is static and shared across the JVM.
 */
package com.adventnet.wms.common.service.callback;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.components.net.WCPAPIDispatcher;
import com.adventnet.wms.common.components.net.WCPClientConnPoolConfig;
import com.adventnet.wms.common.components.net.servlet.WCPFuture;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;
import com.adventnet.wms.common.stats.influx.StatsDB;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceCBManager
{ 
    private static Logger logger=Logger.getLogger(ServiceCBManager.class.getName());
    private static String serverIP;
    private static boolean readOnlyMode = false;
    private static AutoRenewal autorenwal;
    /**
     * 2 minutes (2*60*1000 = 120000 ms): both the renewal thread's sleep and the idle limit after
     * which a listener is registered again.
     */
    private static final long THRESHOLD_INTERVAL = 2*60*1000L;
    /**
     * 2 hours (2*60*60*1000 = 7200000 ms): past this since the last registration time, a listener
     * is registered again even when it has been busy.
     */
    private static final long MANDATORY_THRESHOLD_INTERVAL = 2*60*60*1000L;

    /**
     * Maps API name to product for APIs already initialised; registerListener checks it so
     * initialise runs once per API, and it is filled only outside read-only mode.
     */
    private static ConcurrentHashMap<String,String> apiMap=new ConcurrentHashMap<String,String>();
    /**
     * Keyed by the category argument + "." + listener name, e.g. "WMS.chat"; add looks up by
     * event.getEngine(), so that value must equal this key for a hit.
     */
    private static ConcurrentHashMap<String,AbsServiceCBListener> listenerMap=new ConcurrentHashMap<String,AbsServiceCBListener>();
    /**
     * One executor per listenerMap key, put in the same step as the listener, so add can take the
     * executor once the listener is found.
     */
    private static ConcurrentHashMap<String,SCNTPExecutor> tpeMap=new ConcurrentHashMap<String,SCNTPExecutor>();
    /**
     * Build label per API name, kept so the renewal thread can rebuild a lost pool with the same
     * build log.
     */
    private static ConcurrentHashMap<String,String> buildLogMap=new ConcurrentHashMap<String,String>();
    

    /**
     * Sets up WCP and the per-API client pool named apiname-servicecb with context
     * apiname-servicecbengine (for WMS, wmsapi-servicecb), then, outside read-only mode, loads the
     * callback servlet, starts a renewal thread and sets up stats. Each API initialised this way
     * starts its own AutoRenewal thread, and each such thread walks all listeners.
     */
    private static void initialise(String prd, String apiname, String buildLabel)throws Exception
    {
        try
        {
            // Stored once in a static field and passed into every CallBackSubscriber and every
            // stats point as the server address.
            serverIP=InetAddress.getLocalHost().getHostAddress();
            
        // Initializing the WCP Service
            WCPAPIDispatcher.initialize();
            
            // If scbn.adminurl is unset, System.getProperty returns null and that null is passed
            // to setAdminURL.
            String adminurl=System.getProperty("scbn.adminurl");
            // Adding the service CB connection pool
            WCPClientConnPoolConfig conf=new WCPClientConnPoolConfig(apiname+WMSServiceCBConstants.RKEY_DELIMITER+WMSServiceCBConstants.SERVICE_CB_POOL_NAME,apiname+WMSServiceCBConstants.RKEY_DELIMITER+WMSServiceCBConstants.SERVICE_CB_CONTEXT_NAME,prd,apiname);
            conf.setAdminURL(adminurl);
            conf.setBuildLog(buildLabel);
            conf.create();
            buildLogMap.put(apiname,buildLabel);
            if(!readOnlyMode){
                // Loading the service CB servlet
                Properties prop=new Properties();
                prop.setProperty(WMSServiceCBConstants.SERVICE_CB_API_SERVLET_URL,"com.adventnet.wms.common.service.callback.servlet.ServiceCBServlet");
                WCPAPIDispatcher.loadServlets(prop);
                autorenwal = new AutoRenewal();
                autorenwal.start();
                initInfluxStatsConf();
                // Put last, so an exception in any earlier step leaves the API unmarked and the
                // next registerListener call tries initialise again.
                apiMap.put(apiname,prd);
            }else{
                logger.info("WMS Service CB -> Skipping initialization as machine is in RO mode");
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"WMS Service CB -> unable to initlize ServiceCBManager",e);
            
            // Rethrown after logging, so registerListener fails before any listener state is
            // stored.
            throw e;
        }
        
    }
    
    /**
     * Only the exact string "true" in app.readonly.mode turns read-only mode on; a missing
     * property counts as false.
     */
    public static boolean registerListener(String category, AbsServiceCBListener listener, String buildLabel) throws Exception{
        boolean romode = System.getProperty("app.readonly.mode","false").equals("true")?true:false;
        return registerListener(category, listener, buildLabel,romode);
    }
    
    /**
     * Returns false only when the dispatch or future.get throws; a reply carrying an error code
     * still yields true. The romode argument overwrites the shared readOnlyMode, which then
     * applies to later calls for every listener.
     */
    public static boolean registerListener(String category, AbsServiceCBListener listener, String buildLabel,boolean romode)throws Exception
    {
        boolean status=true;
        readOnlyMode = romode;
        // In read-only mode apiMap is never filled, so every registration in that mode runs
        // initialise again.
        if(!apiMap.containsKey(listener.getAPIName())){
            initialise(listener.getPrd(),listener.getAPIName(),buildLabel);
        }
        String prd = listener.getPrd();
        String listenerName = listener.getListener();
        int corePoolSize = listener.getCorePoolSize(), maxConnCBRequest = listener.getMaxConnCBRequest();
        
        // Read-only mode asks the service to drop this subscriber and creates no local executor,
        // so add answers 501 for this listener's events.
        if(readOnlyMode){
            logger.info("WMS Service CB -> Skipping listener registeration as machine is in RO mode api = "+listener.getAPIName()+" prd = "+listener.getPrd()+" Category = "+listener.getCategory()+" Listener = "+listener.getListener());
            CallBackSubscriber subscriber = new CallBackSubscriber(prd, serverIP, category ,listenerName, maxConnCBRequest,listener.getAPIName());
            List<CallBackSubscriber> list=new ArrayList<CallBackSubscriber>();
            list.add(subscriber);
            WCPRequest req=new WCPRequest(WMSServiceCBConstants.REGISTER_SERVLET_URL);
            req.addParam("cbsubscriber",HttpDataWraper.getString(list));
            req.addParam("opr", "unregister");
            WCPResponse response=null;
            try{
                WCPFuture future = WCPAPIDispatcher.sendRequest(listener.getAPIName() + WMSServiceCBConstants.RKEY_DELIMITER + WMSServiceCBConstants.SERVICE_CB_POOL_NAME, req, null);
                response=future.get();
            }catch(Exception e){
                logger.log(Level.SEVERE,"WMS Service CB -> Dispatch Error category - "+category+" listener - "+listenerName, e);
                status=false;
            }
            
            if(response !=null)
            {
                logger.info("WMS Service CB -> listener unregistered category - "+category+" listener - "+listenerName+" "+"response = "+response.getResponseData()+" response code = "+response.getResponseCode());    
            }
            else
            {
                logger.info("WMS Service CB -> listener unregistered category - "+category+" listener - "+listenerName+" "+"response is null");
            }
        }else{
        // Built from the category argument, not listener.getCategory(); a repeat call with the
        // same key does nothing and returns true.
        String name = category + "." + listenerName;
        if(!listenerMap.containsKey(name))
        {
            CallBackSubscriber subscriber = new CallBackSubscriber(prd, serverIP, category ,listenerName, maxConnCBRequest,listener.getAPIName());
            List<CallBackSubscriber> list=new ArrayList<CallBackSubscriber>();
            list.add(subscriber);
            WCPRequest req=new WCPRequest(WMSServiceCBConstants.REGISTER_SERVLET_URL);
            req.addParam("cbsubscriber",HttpDataWraper.getString(list));
            req.addParam("opr", "register");
            WCPResponse response=null;
            try{
                        WCPFuture future = WCPAPIDispatcher.sendRequest(listener.getAPIName() + WMSServiceCBConstants.RKEY_DELIMITER + WMSServiceCBConstants.SERVICE_CB_POOL_NAME, req, null);

                response=future.get();
            }catch(Exception e){
                logger.log(Level.SEVERE,"WMS Service CB -> Dispatch Error category - "+category+" listener - "+listenerName, e);
                status=false;
            }
            // Stored even when the dispatch failed, so local callbacks are still served, and the
            // renewal thread retries registration because its last processed time is still 0.
            listenerMap.put(name,listener);
            BlockingQueue<CBHandler> queue=new LinkedBlockingQueue<CBHandler>();
            
            // Given the listener's core pool size, its maxConnCBRequest, a 30-second time value
            // and an unbounded LinkedBlockingQueue; it is started right after being stored.
            SCNTPExecutor executor=new SCNTPExecutor("", corePoolSize, maxConnCBRequest, 30, TimeUnit.SECONDS, queue);
            tpeMap.put(name,executor);  
            executor.start();
            if(response !=null)
            {
                logger.info("WMS Service CB -> New listener registered category - "+category+" listener - "+listenerName+" "+"response = "+response.getResponseData()+" response code = "+response.getResponseCode());    
            }
            else
            {
                logger.info("WMS Service CB -> New listener registered category - "+category+" listener - "+listenerName+" "+"response is null");
            }
        }
        }
        return status;
    }

    // Hands the request to the listener's pool; answers 501 if the listener is not registered
    public static void add(WMSServiceCBEvent event, WCPResponse response)
    {
        // The in-count is recorded before the lookup, so events for unregistered listeners are
        // counted too.
        String name = event.getEngine();
        StatsDB.addData("scn_api_in_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), event.getOpr(), serverIP, 1);
        if(listenerMap.containsKey(name))
        {
            // Runs asynchronously; the reply is sent later by CBHandler, not here.
            tpeMap.get(name).execute(new CBHandler(event, listenerMap.get(name), response));
        }
        else
        {
            logger.info("WMS Service CB ->  listener not registered "+name);
            // Code 501 is for Call Back not implemented.
            response.setResponseCode("501");
            try
            {
                response.sendResponse();
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE,"WMS Service CB -> Unable to send response ",e);
            }
            // The 501 path records an execution time of 0.
            StatsDB.addData("scn_api_out_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), event.getOpr(), response.getResponseCode(),serverIP, 1, 0);
        }
    }
        
        
    /**
     * Runs one event through a listener and then sends the reply: onCBStart and handle run first,
     * onCBEnd runs in finally, and an exception from either stage sets code 500, overriding any
     * code the listener had set.
     */
    protected static class CBHandler implements Runnable
    {
        WMSServiceCBEvent event;
        AbsServiceCBListener listener;
        WCPResponse wcpResponse;

        public CBHandler(WMSServiceCBEvent event,AbsServiceCBListener listener, WCPResponse response)
        {
            this.event=event;
            this.listener=listener;
            this.wcpResponse=response;
        }
        @Override
        public void run()
        {
            ServiceCBResponse response=new ServiceCBResponse();            
           // The elapsed time includes onCBStart and onCBEnd and is stored as execution_time in
           // the out stats.
           long stime=System.currentTimeMillis();
            try
            {
                listener.onCBStart();
                listener.handle(event,response);
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE,"WMS Service CB -> handle exception",e);
                response.setResponseCode("500");
            }
            finally
            {
                try
                {
                    listener.onCBEnd();
                }
                catch(Exception e)
                {
                    logger.log(Level.SEVERE,"WMS Service CB -> onCBEnd exception",e);
                    response.setResponseCode("500");
                }
            }
            StatsDB.addData("scn_api_out_stats", event.getAPIName(), event.getPrd(), event.getCategory(), event.getListener(), event.getOpr(), response.getResponseCode(),serverIP, 1, System.currentTimeMillis()-stime);
            // Marks the listener active, which keeps the renewal thread from registering it again
            // at the 2-minute check.
            listener.updateLastProcessedTime();
            wcpResponse.setResponseCode(response.getResponseCode());
            // Data is serialised with HttpDataWraper only when the listener set some; otherwise
            // only the code is sent.
            if(response.getResponseData()!=null)
            {
                wcpResponse.setResponseData(HttpDataWraper.getString(response.getResponseData()));
            }
            try
            {
                wcpResponse.sendResponse();
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE,"WMS Service CB -> Unable to send response ",e);
            }
        }
    }
    
    /**
     * Every 2 minutes, sends a register request for each listener in listenerMap that processed no
     * callback in the last 2 minutes or was last registered over 2 hours ago, first rebuilding the
     * apiname-servicecb pool if the dispatcher no longer has it. The returned future is not read.
     * The loop never ends, and an interrupt only cuts the current sleep short.
     */
    private static class AutoRenewal extends Thread{
        @Override
        public void run(){
            while(true){
                try{
                    Thread.sleep(THRESHOLD_INTERVAL);
                }catch(InterruptedException ie){
                }
                for(Map.Entry<String,AbsServiceCBListener> entry:listenerMap.entrySet()){
                    AbsServiceCBListener listener = entry.getValue();
                    // Example: last callback at t=0, check at t=130 s gives 130000 > 120000, so it
                    // is registered again; a callback at t=100 s gives 30000 and falls through to
                    // the 2-hour check. A listener that never processed anything has time 0 and
                    // always passes.
                    if(System.currentTimeMillis() - listener.getLastProcessedTime() > THRESHOLD_INTERVAL){
                        String connectionPoolName = listener.getAPIName() + WMSServiceCBConstants.RKEY_DELIMITER + WMSServiceCBConstants.SERVICE_CB_POOL_NAME;
                        if(WCPAPIDispatcher.getConnPoolConfig(connectionPoolName) == null)
                        {
                            String prd=listener.getPrd();
                            String apiname=listener.getAPIName();
                            // Adding the service CB connection pool
                            String adminurl=System.getProperty("scbn.adminurl");
                            try{
                                WCPClientConnPoolConfig conf=new WCPClientConnPoolConfig(apiname+WMSServiceCBConstants.RKEY_DELIMITER+WMSServiceCBConstants.SERVICE_CB_POOL_NAME,apiname+WMSServiceCBConstants.RKEY_DELIMITER+WMSServiceCBConstants.SERVICE_CB_CONTEXT_NAME,prd,apiname);
                                conf.setAdminURL(adminurl);
                                // Uses the build label saved by initialise; if none was stored for
                                // this API, get returns null.
                                conf.setBuildLog(buildLogMap.get(apiname));
                                conf.create();
                            }
                            catch(Exception e)
                            {
                                logger.log(Level.SEVERE,"WMS Service CB -> unable to create wcp connection pool",e);
                            }
                        }
                        CallBackSubscriber subscriber = new CallBackSubscriber(listener.getPrd(), serverIP, listener.getCategory() ,listener.getListener(),listener.getMaxConnCBRequest(),listener.getAPIName());
                        List<CallBackSubscriber> list=new ArrayList<CallBackSubscriber>();
                        list.add(subscriber);
                        WCPRequest req=new WCPRequest(WMSServiceCBConstants.REGISTER_SERVLET_URL);
                        req.addParam("cbsubscriber",HttpDataWraper.getString(list));
                        req.addParam("opr", "register");
                        try{
                            WCPAPIDispatcher.sendRequest(listener.getAPIName() + WMSServiceCBConstants.RKEY_DELIMITER + WMSServiceCBConstants.SERVICE_CB_POOL_NAME, req, null);
                        }catch(Exception e){
                            logger.log(Level.SEVERE,"WMS Service CB -> Dispatch Error ",e);
                        }
                    } else if(System.currentTimeMillis() - listener.getLastRegisteredTime() > MANDATORY_THRESHOLD_INTERVAL){
                        String connectionPoolName = listener.getAPIName() + WMSServiceCBConstants.RKEY_DELIMITER + WMSServiceCBConstants.SERVICE_CB_POOL_NAME;
                        if(WCPAPIDispatcher.getConnPoolConfig(connectionPoolName) == null)
                        {
                            String prd=listener.getPrd();
                            String apiname=listener.getAPIName();
                            // Adding the service CB connection pool
                            String adminurl=System.getProperty("scbn.adminurl");
                            try{
                                WCPClientConnPoolConfig conf=new WCPClientConnPoolConfig(apiname+WMSServiceCBConstants.RKEY_DELIMITER+WMSServiceCBConstants.SERVICE_CB_POOL_NAME,apiname+WMSServiceCBConstants.RKEY_DELIMITER+WMSServiceCBConstants.SERVICE_CB_CONTEXT_NAME,prd,apiname);
                                conf.setAdminURL(adminurl);
                                conf.setBuildLog(buildLogMap.get(apiname));
                                conf.create();
                            }
                            catch(Exception e)
                            {
                                logger.log(Level.SEVERE,"WMS Service CB -> unable to create wcp connection pool",e);
                            }
                        }
                        CallBackSubscriber subscriber = new CallBackSubscriber(listener.getPrd(), serverIP, listener.getCategory() ,listener.getListener(),listener.getMaxConnCBRequest(),listener.getAPIName());
                        List<CallBackSubscriber> list=new ArrayList<CallBackSubscriber>();
                        list.add(subscriber);
                        WCPRequest req=new WCPRequest(WMSServiceCBConstants.REGISTER_SERVLET_URL);
                        req.addParam("cbsubscriber",HttpDataWraper.getString(list));
                        req.addParam("opr", "register");
                        try{
                            WCPAPIDispatcher.sendRequest(listener.getAPIName() + WMSServiceCBConstants.RKEY_DELIMITER + WMSServiceCBConstants.SERVICE_CB_POOL_NAME, req, null);
                        }catch(Exception e){
                            logger.log(Level.SEVERE,"WMS Service CB -> Dispatch Error ",e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Declares the two stats series, whose tag and field lists follow the argument order of the
     * addData calls: api, prd, category, listener, opr, then response for out stats, then the
     * server IP, count and execution time. StatsDB is initialised only if loadStatsKeyDef returns
     * true.
     */
    private static void initInfluxStatsConf(){
        Hashtable<String, String> statsDefs = new Hashtable<String, String>();
            statsDefs.put("scn_api_in_stats", "[[\"qos\",\"qos_scn\",\"\",\"scn_api_in_stats\",false,,,,,true],[\"api\",\"prd\",\"category\",\"listener\",\"opr\"],[\"appserverip\"],[\"count\"]]");
        statsDefs.put("scn_api_out_stats", "[[\"qos\",\"qos_scn\",\"\",\"scn_api_out_stats\",false,,,,,true],[\"api\",\"prd\",\"category\",\"listener\",\"opr\",\"response\"],[\"appserverip\"],[\"count\",\"execution_time\"]]");
        if(StatsConf.loadStatsKeyDef(statsDefs)){
                StatsDB.initialize();
                logger.info("[SCN - Influx Stats Initialized!!]");
            }
    }
}
