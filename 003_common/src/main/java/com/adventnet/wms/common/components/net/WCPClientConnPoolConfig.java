/*
 * Holds the settings for one client connection pool and hands them to
 * WCPAPIDispatcher.createWCPConnPool when create() is called. Most fields start from
 * WCPConfManager's static defaults, with maxConn fixed at 1 and setup at "default". Chained
 * setters change them and return this. After setConnPool attaches a live pool, the setters for max
 * data per connection, add-retry count and the two handler pool sizes also push the new value to
 * that pool. setSeeds refuses to run until a pool is attached, so seeds can only be set after the
 * pool exists.
 */
package com.adventnet.wms.common.components.net;

import com.adventnet.wms.common.CommonUtil;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

public class WCPClientConnPoolConfig {

    // connection params
    private int port = WCPConfManager.getWCPPort();
    private int maxConn = 1;

    private int ipQueueSize = WCPConfManager.getWCPIPQueueSize();
    private int maxDataPerConn = WCPConfManager.getWCPMaxDataPerConn();
    private int newConnThreshold = WCPConfManager.getNewConnectionThreshold();
    private int maxDataAddRetryCount = WCPConfManager.getWCPMaxDataAddRetryCount();

    private int notifyHandlerCorePoolSize = WCPConfManager.getNotifyHandlerCorePoolSize();
    private int responseHandlerCorePoolSize = WCPConfManager.getResponseHandlerCorePoolSize();
    private int notifyHandlerMaximumPoolSize = WCPConfManager.getNotifyHandlerMaximumPoolSize();
    private int responseHandlerMaximumPoolSize = WCPConfManager.getResponseHandlerMaximumPoolSize();


    // pool identity
    private String prd;
    private String setup = "default";
    private String uri = WCPConfManager.getWCPURI();
    private String domain = null;
    private String context;
    private String apiName;
    private String poolName;
    private String adminURL = null;
    private String buildLog = null;
    private String servingMode;

    /**
     * Only setDomain sets this flag, and nothing resets it to false.
     */
    private boolean isDomainBased = false;
    private boolean isCustomAuth = false;

    /**
     * Either setProxy overload sets this flag. The host/port form leaves proxy null, and the Proxy
     * form leaves proxyHost null and proxyPort at -1, so readers must check which of the two was
     * filled.
     */
    private boolean isProxyEnabled = false;
    private String proxyHost = null;
    private int proxyPort = -1;
    private Proxy proxy = null;

    /**
     * Stays null until setConnPool runs. Every setter that forwards to the live pool checks for
     * null first, so before then it only stores the value here.
     */
    private WCPClientConnPool connPool = null;

    /**
     * Starts as an empty list and is replaced only by a setSeeds call that succeeds.
     */
    private List<String> seeds = new ArrayList<>();


    public WCPClientConnPoolConfig(String poolName, String context, String prd, String apiName) {

        this.poolName = poolName;
        this.context = context;
        this.prd = prd;
        this.apiName = apiName;

    }

    /**
     * Hands this whole config to the dispatcher, and any exception from it reaches the caller
     * unchanged.
     */
    public void create() throws Exception {
        WCPAPIDispatcher.createWCPConnPool(this);
    }

    public WCPClientConnPoolConfig setAdminURL(String adminURL) {
        this.adminURL = adminURL;
        return this;
    }

    WCPClientConnPoolConfig setConnPool(WCPClientConnPool connPoolMap) {
        this.connPool = connPoolMap;
        return this;
    }

    public WCPClientConnPoolConfig setBuildLog(String buildLog) {
        this.buildLog = buildLog;
        return this;
    }

    public WCPClientConnPoolConfig setIpQueueSize(int ipQueueSize) {
        this.ipQueueSize = ipQueueSize;
        return this;
    }

    public WCPClientConnPoolConfig setNewConnThreshold(int newConnThreshold) {
        this.newConnThreshold = newConnThreshold;
        return this;
    }

    public WCPClientConnPoolConfig setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public WCPClientConnPoolConfig setSetup(String setup) {
        this.setup = setup;
        return this;
    }

    public WCPClientConnPoolConfig setPort(int port) {
        this.port = port;
        return this;
    }


    /**
     * The stored value is always updated. The attached pool also gets the value, but only when one
     * exists.
     */
    public WCPClientConnPoolConfig setMaxDataPerConn(int maxDataPerConn) {
        this.maxDataPerConn = maxDataPerConn;
        if(this.connPool!=null) {
            this.connPool.setMaxDataPerConn(maxDataPerConn);
        }
        return this;
    }

    public WCPClientConnPoolConfig setMaxDataAddRetryCount(int maxDataAddRetryCount) {
        this.maxDataAddRetryCount = maxDataAddRetryCount;
        if(this.connPool!=null) {
            this.connPool.setMaxDataAddRetryCount(maxDataAddRetryCount);
        }
        return this;
    }

    /**
     * Checks that a pool is attached, then that the list is not empty, and only then passes the
     * list to manageConnections. If manageConnections throws, the field keeps the previous list.
     * The caller's list object is stored as is, not copied.
     */
    public WCPClientConnPoolConfig setSeeds(List<String> seeds) throws Exception {

        if(connPool==null){
            throw new Exception("WCPConnPool Not Initialized!! poolname="+poolName+" seeds="+seeds);
        }
        if(CommonUtil.isEmpty(seeds)){
            throw new Exception("empty seeds"+poolName+" seeds="+seeds);
        }
        this.connPool.manageConnections(seeds);
        this.seeds = seeds;
        return this;
    }


    /**
     * The live pool is updated before the fields, so an exception from the pool leaves these
     * fields at their old values. Nothing here compares corePoolSize with maximumPoolSize.
     */
    public WCPClientConnPoolConfig setNotifyHandlerPoolSize(int corePoolSize, int maximumPoolSize){
        if(this.connPool!=null) {
            this.connPool.setNotifyHandlerPoolSize(corePoolSize, maximumPoolSize);
        }
        this.notifyHandlerCorePoolSize = corePoolSize;
        this.notifyHandlerMaximumPoolSize=maximumPoolSize;
        return this;
    }

    /**
     * Same order as setNotifyHandlerPoolSize: the live pool is updated first, then the stored
     * sizes.
     */
    public WCPClientConnPoolConfig setResponseHandlerPoolSize(int corePoolSize, int maximumPoolSize){
        if(this.connPool!=null) {
            this.connPool.setResponseHandlerPoolSize(corePoolSize, maximumPoolSize);
        }
        this.responseHandlerCorePoolSize = corePoolSize;
        this.responseHandlerMaximumPoolSize = maximumPoolSize;
        return this;
    }


    public WCPClientConnPoolConfig setMaxConn(int maxConn) {
        this.maxConn = maxConn;
        return this;
    }

    /**
     * Marks the config domain-based even when domain is null.
     */
    public WCPClientConnPoolConfig setDomain(String domain) {
        this.domain = domain;
        this.isDomainBased = true;
        return this;
    }

    public WCPClientConnPoolConfig setProxy(String proxyHost, int proxyPort) {
        this.isProxyEnabled = true;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        return this;
    }

    /**
     * Stores only the Proxy object; proxyHost and proxyPort keep their earlier values.
     */
    public WCPClientConnPoolConfig setProxy(Proxy proxyObj) {
        this.isProxyEnabled = true;
        this.proxy = proxyObj;
        return this;
    }

    public WCPClientConnPoolConfig enableCustomAuth() {
        this.isCustomAuth = true;
        return this;
    }

    public String getPoolName() {
        return this.poolName;
    }

    public String getContext() {
        return this.context;
    }

    public String getPrd() {
        return this.prd;
    }

    public String getApiName() {
        return this.apiName;
    }

    public String getSetup() {
        return this.setup;
    }

    public String getAdminURL() {
        return this.adminURL;
    }

    public String getBuildLog() {
        return this.buildLog;
    }

    public String getDomain() {
        return this.domain;
    }

    public int getMaxConn() {
        return this.maxConn;
    }

    public int getIpQueueSize() {
        return this.ipQueueSize;
    }

    public int getNewConnThreshold() {
        return this.newConnThreshold;
    }

    public String getUri() {
        return this.uri;
    }

    public int getPort() {
        return this.port;
    }

    public int getMaxDataPerConn() {
        return this.maxDataPerConn;
    }

    public int getMaxDataAddRetryCount() {
        return this.maxDataAddRetryCount;
    }

    public String getServingMode() {
        return this.servingMode;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show through this config.
     */
    public List<String> getSeeds() {
        return this.seeds;
    }

    public int getNotifyCorePoolSize(){
        return this.notifyHandlerCorePoolSize;
    }

    public int getNotifyMaximumPoolSize(){
        return this.notifyHandlerMaximumPoolSize;
    }

    public int getResponseCorePoolSize(){
        return this.responseHandlerCorePoolSize;
    }

    public int getResponseMaximumPoolSize(){
        return this.responseHandlerMaximumPoolSize;
    }

    public boolean isDomainBased() {
        return this.isDomainBased;
    }

    public boolean isCustomAuth() {
        return this.isCustomAuth;
    }

    public boolean isProxyEnabled() {
        return this.isProxyEnabled;
    }

    public String getProxyHost() {
        return this.proxyHost;
    }

    public int getProxyPort() {
        return this.proxyPort;
    }

    public Proxy getProxy() {
        return this.proxy;
    }

}
