/*
 * Queues WAF events in a bounded WAFQueue and, when an event is processed, hands it to each
 * configured transfer API in list order. The list can be replaced at runtime through
 * populateTransferApis. The field is volatile, so a processing thread sees the latest list.
 */
package com.zoho.waf.core.event;

import com.zoho.waf.core.event.transfer.WAFOrgEventTransferAPI;
import com.zoho.waf.core.event.transfer.error.EventTransferException;
import com.zoho.waf.util.WAFQueue;
import com.zoho.waf.util.format.FormatFactory;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFEventQueue extends WAFQueue<WAFOrgEvent> {
	private static final Logger LOGGER = Logger.getLogger(WAFEventQueue.class.getName());
	private volatile List<WAFOrgEventTransferAPI> transferApis;
	
	private WAFEventQueue(int queueSize, List<WAFOrgEventTransferAPI> transferApis) {
		super(queueSize);
		this.transferApis=transferApis;
	}
	
	@Override
	protected void process(WAFOrgEvent event) throws EventTransferException {
		// With no API list set, processed events are dropped without raising an error.
		if(transferApis==null) {
			return;
		}
		for(WAFOrgEventTransferAPI transferApi:transferApis) {
			try {
				transferApi.doPush(event);
			} catch (EventTransferException e) {
				// On a push failure the event is logged as JSON together with the API name, and
				// the exception is rethrown. APIs later in the list are therefore not tried for
				// this event.
				LOGGER.log(Level.INFO,"Exception occurred while pushing event \"{0}\" to transfer API: \"{1}\"",new Object[] {event.getData(FormatFactory.JSON).getOriginal(),transferApi.getName()});
				throw e;
			}
		}
	}
	
	public boolean addEventToQueue(WAFOrgEvent orgEvent) {
		return super.add(orgEvent);
	}
	
	public void populateTransferApis(List<WAFOrgEventTransferAPI> transferApis) {
		this.transferApis=transferApis;
	}
	
	/**
	 * Each call builds a new queue, so no instance is shared.
	 */
	public static WAFEventQueue getInstance(int queueSize, List<WAFOrgEventTransferAPI> transferApis) {
		return new WAFEventQueue(queueSize, transferApis);
	}
}
