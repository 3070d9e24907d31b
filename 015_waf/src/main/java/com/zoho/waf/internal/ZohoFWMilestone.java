package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFAgentMilestone;

/**
 * Milestone of the agent shipped inside the Zoho security filter (the filter jar's version).
 */
class ZohoFWMilestone extends WAFAgentMilestone {
}
