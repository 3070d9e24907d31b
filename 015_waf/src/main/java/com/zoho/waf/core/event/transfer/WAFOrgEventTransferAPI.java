package com.zoho.waf.core.event.transfer;

import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.core.event.transfer.error.EventTransferException;

/**
 * Sends the events of the event queue to a store (e.g. a log service). Registered by name in
 * {@link WAFOrgEventTransferAPIRegistry}.
 */
public interface WAFOrgEventTransferAPI {

	String getName();

	void doPush(WAFOrgEvent event) throws EventTransferException;
}
