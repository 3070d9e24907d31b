package com.zoho.waf.agent.ratelimiter.server;

public class TimeFrame implements Cloneable {

    private final long startTime;
    private final long endTime;
    protected int accessCount;

    public TimeFrame(long intervalStartTime, long intervalEndTime, int accessCount) {
        this.startTime = intervalStartTime;
        this.endTime = intervalEndTime;
        this.accessCount = accessCount;
    }

    public int incrementAndGetAccessCount() {
        return ++this.accessCount;
    }

    public int incrementAndGetAccessCount(int throttleCreditScore) {
        // Adds the credit score rather than 1 and returns the updated count.
        return this.accessCount += throttleCreditScore;
    }

    /** Counts an access at the given time; a frame kept in a cache pushes the count there too. */
    public void increment(long currentTimeInMillis, int throttleCreditScore) {
        // The base frame ignores the time and only adds the score.
        incrementAndGetAccessCount(throttleCreditScore);
    }

    /** A frame kept only in memory has nothing to expire; a frame kept in a cache sets its expiry there. */
    protected void setExpireTime(long currentAccessTimeInMillis) {
    }

    public void setAccessCount(int accessCount) {
        this.accessCount = accessCount;
    }

    public int getAccessCount() {
        return accessCount;
    }

    public boolean isTimeInRange(long currentAccessTimeInMillis) {
        // Start is inclusive and end exclusive, so a time equal to endTime belongs to the next
        // frame.
        return currentAccessTimeInMillis >= startTime && currentAccessTimeInMillis < endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // All fields are primitives, so the copy shares no state with this frame.
        return super.clone();
    }
}
