package com.zoho.waf.agent.ratelimiter;

import com.zoho.waf.agent.ratelimiter.agent.AgentRollingWindowHipLock;
import com.zoho.waf.util.wrapper.KeyBase;

/**
 * Allows only certain count of data requests in a given period of time
 */
public abstract class Window extends KeyBase {
	
	protected final int threshold;
	/**
	 * Stays null unless a subclass assigns it, and getLock returns null until then.
	 */
	protected RateLimitLockInfo lock = null;
	
	protected Window(final int threshold) {
		this.threshold = threshold;
	}
	
	/**
	 *
	 * @param throttleCreditScore
	 * @param currentAccessTime
	 * @return
	 * true indicates  ready for new access
	 * false indicates  locked
	 */
	public abstract boolean preRequest(int throttleCreditScore, long currentAccessTime);
	
	/**
	 *
	 * Performs Post request activity
	 *
	 * @param throttleCreditScore
	 */
	@SuppressWarnings("EmptyMethod")
	public void postRequest(int throttleCreditScore){}
	
	/**
	 * return the lock information
	 */
	public RateLimitLockInfo getLock() {
		return lock;
	}
	
	public boolean verifyHip(String userHipCode) {
		// Only AgentRollingWindowHipLock windows support this. Any other subclass throws
		// ClassCastException.
		AgentRollingWindowHipLock rollingWindow = (AgentRollingWindowHipLock)this;
		return rollingWindow.verifyHip(userHipCode);
	}
	
	@Override
	public boolean equal(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final Window window = (Window) o;

		// Lock state is left out, so a locked and an unlocked window of the same class and
		// threshold are equal.
		return threshold == window.threshold;
	}
	
	@Override
	public int hash() {
		int result = super.hashCode();
		result = 31 * result + threshold;
		return result;
	}
}
