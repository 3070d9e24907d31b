/*
 * Tracks one outstanding WCP request until its response arrives. A caller blocks in get while
 * another thread delivers the reply through setResponse. setResponse records the elapsed time in
 * WCPStats, wakes waiters through a lock condition and then notifies the optional listener. The
 * volatile response_received flag is set before the lock is taken, so get checks it again under
 * the lock and does not miss a reply delivered before its wait began. If a wait ends with no
 * response object, get builds a 408 request_timeout response.
 */
package com.adventnet.wms.common.components.net.servlet;

import com.adventnet.wms.common.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.common.components.net.stats.WCPStats;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPFuture implements Future {

    private static Logger logger = Logger.getLogger(WCPFuture.class.getName());
    /**
     * Both flags are volatile so they can be read without the lock; cancel stores its argument in
     * req_canceled, so only cancel(true) makes it true.
     */
    protected volatile boolean response_received = false, req_canceled = false;
    protected final Condition resAvailable;
    protected final ReentrantLock lock;
    protected WCPResponseCBListener listener = null;
    protected WCPRequest req = null;
    protected WCPResponse res = null;
    protected String poolName = null;
    /**
     * Set when the future is constructed, so the measured time covers everything from creation to
     * setResponse.
     */
    private long requestStartTime = System.currentTimeMillis();
    private long responseReceivedTime = 0;
    

    public WCPFuture(WCPRequest req, WCPResponse res, WCPResponseCBListener listener, String poolName) {
        this.req = req;
        this.res = res;
        this.listener = listener;
        this.poolName = poolName;
        lock = new ReentrantLock();
        resAvailable = lock.newCondition();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Only cancel(true) marks the request canceled and wakes threads blocked in get; the
        // return value just echoes the argument.
        req_canceled = mayInterruptIfRunning;
        if (mayInterruptIfRunning) {
            lock.lock();
            try {
                resAvailable.signalAll();
            } catch (Exception ex) {
                logger.log(Level.FINE, "cancel", ex);
            } finally{
                lock.unlock();
            }
        }
        return mayInterruptIfRunning;
    }

    @Override
    public WCPResponse get() {
        return get(req.getTimeOutInMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public WCPResponse get(long timeout, TimeUnit unit) {
        if (isCancelled()) {
            throw new CancellationException("WCPRequest canceled");
        }

        if (response_received == false) {
            lock.lock();
            boolean awaitStatus = false;
            try {
                // Checking the flag again under the lock covers a response that arrived after the
                // unlocked check; await returns false when the timeout elapses.
                awaitStatus = response_received || resAvailable.await(timeout, unit);
            } catch (InterruptedException e) {

            } catch (Exception ex) {

            } finally{
                // A timed-out or interrupted wait leaves awaitStatus false, and only then, with
                // res still null, is a synthetic 408 response made; a res given to the constructor
                // is returned as is.
                if (awaitStatus == false && res == null) {
                    res = new WCPResponse(req.getReqId(), null);
                    res.setResponseCode("408");
                    res.setResponseStr("request_timeout");
                }
                lock.unlock();
            }
        }
        return res;
    }

    public void setResponse(WCPResponse res) {
        String responceCode = res.getResponseCode();
        this.res = res;
        this.response_received = true;
        // Timing is stored on the response before waiters wake, so a caller returning from get
        // already sees the response time.
        calculateRequestTakenTime(responceCode);
        
        lock.lock();      
        try {
            resAvailable.signalAll();
        } catch (Exception ex) {
                logger.log(Level.FINE, "signal", ex);
        } finally{
            lock.unlock();
        }
        
        // The listener gets onResponse only for code "200"; any other code, such as "408", goes to
        // onError.
        if(listener != null){
            if(responceCode.equals("200"))
                listener.onResponse(req, res);
            else
                listener.onError(req, res);
        }
        
    }

    @Override
    public boolean isCancelled() {
        return req_canceled;
    }

    @Override
    public boolean isDone() {
        return response_received;
    }
    
    public WCPRequest getRequest(){
        return this.req;
    }
    
    public void setListener(WCPResponseCBListener listener){
        this.listener = listener;
    }
    
    private void calculateRequestTakenTime(String resCode){
        responseReceivedTime = System.currentTimeMillis() - requestStartTime;
        WCPStats.addWCPRequestTakenTime(poolName, req.getURI(), resCode, responseReceivedTime);
        this.res.setResponseTime(responseReceivedTime);
    }
    
    public long getResponseReceivedTime(){
        return responseReceivedTime;
    }
}
