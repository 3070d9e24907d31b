/*
 * Base for protectors that guard a resource access of type R, with errors of type E. It links
 * CallProtector to the agent proxy's taint tracker and adds the current app HTTP API to every
 * resource access event before the parent fills in the rest.
 */
package com.zoho.waf.agent.resource.protection;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.protection.CallProtector;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.resource.ResourceAccessEvent;

public abstract class ResourceAccessProtector<R, E> extends CallProtector<R, E, ResourceAccessEvent> {

    public ResourceAccessProtector(WAFAgentProxy agentProxy, ResourceAttackProtection attackProtection, R resource)
            throws AttackProtectionException {
        // The taint tracker is handed over only when the proxy reports taint tracking enabled;
        // otherwise the parent gets null.
        super(agentProxy.isAttackTaintEnabled() ? agentProxy.getAttackTaintTracker() : null, attackProtection, resource);
    }

    @Override
    protected void fillEvent(ResourceAccessEvent event, Attack attack, boolean isAttackBlocked) {
        // The HTTP API is set before super.fillEvent, so the parent fills the rest of an event
        // that already carries it.
        event.setHttpAPI((WAFAppHttpAPI) WAFAPITransaction.getInstance().getCurrentAppAPI());
        super.fillEvent(event, attack, isAttackBlocked);
    }
}
