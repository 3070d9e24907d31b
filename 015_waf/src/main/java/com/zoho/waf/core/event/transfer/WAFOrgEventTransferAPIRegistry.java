package com.zoho.waf.core.event.transfer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Event transfer APIs by name: the host registers its APIs at start, the agent picks them by name.
 */
public class WAFOrgEventTransferAPIRegistry {

	private static final Map<String, WAFOrgEventTransferAPI> TRANSFER_APIS = new ConcurrentHashMap<>();

	private WAFOrgEventTransferAPIRegistry() {
	}

	public static void addOrgEventTransferAPI(WAFOrgEventTransferAPI transferAPI) {
		TRANSFER_APIS.put(transferAPI.getName(), transferAPI);
	}

	/**
	 * @return the API registered under the name, or null.
	 */
	public static WAFOrgEventTransferAPI getOrgEventTransferAPI(String name) {
		return TRANSFER_APIS.get(name);
	}
}
