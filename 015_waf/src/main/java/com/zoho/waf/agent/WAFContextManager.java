package com.zoho.waf.agent;

public final class WAFContextManager {

	private static final WAFContext CONTEXT = new WAFContext();

	private WAFContextManager() {
	}

	public static WAFContext getInstance() {
		return CONTEXT;
	}
}
