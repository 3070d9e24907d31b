package com.zoho.waf.agent;

/**
 * Holder of the transaction of the request the current thread serves.
 */
public class WAFContext {

	private final ThreadLocal<Transaction> current = new ThreadLocal<>();

	public Transaction get() {
		return current.get();
	}

	public void set(Transaction transaction) {
		current.set(transaction);
	}

	public void clear() {
		current.remove();
	}
}
