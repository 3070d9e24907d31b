/*
 * Mutable holder of four Long timeouts for a NoSQL connection: maximum wait, maximum connection
 * lifetime, socket connect and socket read.
 */
package com.zoho.database.nonjdbc;

public class ZNoSqlTimeOut {

	private Long maxWaitTime;

	private Long maxConnectionLifeTime;

	private Long socketConnectTimeout;

	private Long socketReadTimeout;

	/**
	 * Stores all four values as given; any of them may be null.
	 */
	public ZNoSqlTimeOut(Long maxWaitTime, Long maxConnectionLifeTime, Long socketConnectTimeout,
			Long socketReadTimeout) {
		this.maxWaitTime = maxWaitTime;
		this.maxConnectionLifeTime = maxConnectionLifeTime;
		this.socketConnectTimeout = socketConnectTimeout;
		this.socketReadTimeout = socketReadTimeout;
	}
	
	/**
	 * Sets only the connect timeout; the other three stay null, so callers must expect null from
	 * their getters.
	 */
	public ZNoSqlTimeOut(Long socketConnectTimeout) {
		this.socketConnectTimeout = socketConnectTimeout;
	}

	public Long getMaxWaitTime() {
		return maxWaitTime;
	}

	public void setMaxWaitTime(Long maxWaitTime) {
		this.maxWaitTime = maxWaitTime;
	}

	public Long getMaxConnectionLifeTime() {
		return maxConnectionLifeTime;
	}

	public void setMaxConnectionLifeTime(Long maxConnectionLifeTime) {
		this.maxConnectionLifeTime = maxConnectionLifeTime;
	}

	public Long getSocketConnectTimeout() {
		return socketConnectTimeout;
	}

	public void setSocketConnectTimeout(Long socketConnectTimeout) {
		this.socketConnectTimeout = socketConnectTimeout;
	}

	public Long getSocketReadTimeout() {
		return socketReadTimeout;
	}

	public void setSocketReadTimeout(Long socketReadTimeout) {
		this.socketReadTimeout = socketReadTimeout;
	}

}
