package com.zoho.waf.agent.core.rule.action;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.event.AppAPIAccessEvent;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.util.format.DataFormat;

/**
 * Action that records an event (named by the action, else by the rule) for the request being validated; the
 * events of a request are pushed to the event queue of the agent when its transaction completes.
 * <pre>
 * "TYPE":"EVENT",
 * "NAME":"EVENT_NAME"
 * </pre>
 */
public class EventAction extends Action {

	private final WAFAgentProxy agentProxy;

	public EventAction(WAFAgentProxy agentProxy, DataFormat data) {
		super(data);
		this.agentProxy = agentProxy;
	}

	@Override
	public ACTION_TYPE getType() {
		return ACTION_TYPE.EVENT;
	}

	@Override
	public void doAction(Object input, Rule rule, ValidationResult result) {
		WAFAPITransaction transaction = WAFAPITransaction.getInstance();
		HttpAPIDefinition request = transaction.getCurrentRequest();
		if (request == null || agentProxy.getEventQueue() == null) {
			return;
		}
		String eventName = name != null ? name : rule.getName();
		transaction.trackEvent(new AppAPIAccessEvent(eventName, request));
	}
}
