package com.zoho.waf.agent.listener;

/**
 * The constant names are the wire keys. notifyData maps the "key" field with valueOf, so the match
 * is exact and case-sensitive. Renaming a constant changes which key strings are accepted, and an
 * unknown key makes notifyData return false. Each constant is also the map key under which
 * listeners register in ConfigurationListenerManager. Nothing here reads the declaration order, so
 * adding a constant in any position leaves dispatch unchanged. A listener only receives a type
 * once it has registered for it. No type is delivered to every listener by default.
 */
public enum ConfigType {
	
	/**
	 * This is used for receiving agent configuration
	 */
	CONFIG,
	/**
	 * This is used for add policy updates
	 */
	POLICY_ADD,
	/**
	 * This is used for modify policy updates
	 */
	POLICY_MODIFY,
	/**
	 * This is used for delete policy updates
	 */
	POLICY_DELETE,
	/**
	 * This is used for add rule updates in the policy
	 */
	RULE_ADD,
	/**
	 * This is used for modify rule updates in the policy
	 */
	RULE_MODIFY,
	/**
	 * This is used for delete rule updates in the policy
	 */
	RULE_DELETE,
	/**
	 * This is used for add API updates in the rule
	 */
	API_ADD,
	/**
	 * This is used for modify API updates in the rule
	 */
	API_MODIFY,
	/**
	 * This is used for delete API updates in the rule
	 */
	API_DELETE,
	/**
	 * This is used for add application resource's Regex patterns updates
	 */
	APP_REGEX_ADD,
	/**
	 * This is used for modify application resource's Regex patterns updates
	 */
	APP_REGEX_MODIFY,
	/**
	 * This is used for delete application resource's Regex patterns updates
	 */
	APP_REGEX_DELETE,
	/**
	 * This is used for add portal resource's Regex patterns updates
	 */
	PORTAL_REGEX_ADD,
	/**
	 * This is used for modify portal resource's Regex patterns updates
	 */
	PORTAL_REGEX_MODIFY,
	/**
	 * This is used for delete portal resource's Regex patterns updates
	 */
	PORTAL_REGEX_DELETE,
	/**
	 * This is used for application protection enable/disablation notification
	 */
	APP_PROTECTION,
	/**
	 * This is used for notifying application configuration addition updates
	 */
	APP_CONFIG_ADD,
	/**
	 * This is used for notifying application configuration deletion updates
	 */
	APP_CONFIG_DELETE,
	/**
	 * This is used for notifying application configuration modification updates
	 */
	APP_CONFIG_MODIFY,
	/**
	 * This is used for requesting and receiving application default request header updates
	 */
	APP_DEFAULT_REQ_HEADER_ADD,
	/**
	 * This is used for requesting and receiving application default request header modification updates
	 */
	APP_DEFAULT_REQ_HEADER_MODIFY,
	/**
	 * This is used for requesting and receiving application default request header deletion updates
	 */
	APP_DEFAULT_REQ_HEADER_DELETE,
	/**
	 * This is used for requesting and receiving application default parameter updates
	 */
	APP_DEFAULT_PARAM_ADD,
	/**
	 * This is used for requesting and receiving application default parameter modification updates
	 */
	APP_DEFAULT_PARAM_MODIFY,
	/**
	 * This is used for requesting and receiving application default parameter deletion updates
	 */
	APP_DEFAULT_PARAM_DELETE,
	/**
	 * This is used for requesting and receiving application default cookie updates
	 */
	APP_DEFAULT_COOKIE_ADD,
	/**
	 * This is used for requesting and receiving application default cookie modification updates
	 */
	APP_DEFAULT_COOKIE_MODIFY,
	/**
	 * This is used for requesting and receiving application default cookie deletion updates
	 */
	APP_DEFAULT_COOKIE_DELETE,
	/**
	 * This is used for requesting and receiving application API protection addition updates
	 */
	APP_API_PROTECTION_ADD,
	/**
	 * This is used for requesting and receiving application API protection modification updates
	 */
	APP_API_PROTECTION_MODIFY,
	/**
	 * This is used for requesting and receiving application API protection removal updates
	 */
	APP_API_PROTECTION_DELETE,
	/**
	 * This is used for requesting and receiving application role's method operation addition updates
	 */
	ROLE_FEATURE_OPERATION_ADD,
	/**
	 * This is used for requesting and receiving application role's method operation modification updates
	 */
	ROLE_FEATURE_OPERATION_MODIFY,
	/**
	 * This is used for requesting and receiving application role's method operation removal updates
	 */
	ROLE_FEATURE_OPERATION_DELETE,
	/**
	 * This is used for receiving application IP groups addition
	 */
	APP_IP_GROUP_ADD,
	/**
	 * This is used for receiving application IP groups changes
	 */
	APP_IP_GROUP_MODIFY,
	/**
	 * This is used for receiving application IP groups deletion
	 */
	APP_IP_GROUP_DELETE,
	/**
	 * This is used for receiving portal IP groups addition
	 */
	PORTAL_IP_GROUP_ADD,
	/**
	 * This is used for receiving portal IP groups changes
	 */
	PORTAL_IP_GROUP_MODIFY,
	/**
	 * This is used for receiving portal IP groups deletion
	 */
	PORTAL_IP_GROUP_DELETE,
	/**
	 * This is used for receiving application IP setting addition
	 */
	APP_IP_CONFIG_ADD,
	/**
	 * This is used for receiving application IP setting changes
	 */
	APP_IP_CONFIG_MODIFY,
	/**
	 * This is used for receiving application IP setting deletion
	 */
	APP_IP_CONFIG_DELETE,
	/**
	 * This is used for receiving portal IP setting addition
	 */
	PORTAL_IP_CONFIG_ADD,
	/**
	 * This is used for receiving portal IP setting changes
	 */
	PORTAL_IP_CONFIG_MODIFY,
	/**
	 * This is used for receiving portal IP setting deletion
	 */
	PORTAL_IP_CONFIG_DELETE,
	/**
	 * This is used for receiving application whitelisted IP addition
	 */
	APP_WHITELIST_IP_ADD,
	/**
	 * This is used for receiving application whitelisted IP changes
	 */
	APP_WHITELIST_IP_MODIFY,
	/**
	 * This is used for receiving application whitelisted IP deletion
	 */
	APP_WHITELIST_IP_DELETE,
	/**
	 * This is used for receiving portal whitelisted IP addition
	 */
	PORTAL_WHITELIST_IP_ADD,
	/**
	 * This is used for receiving portal whitelisted IP changes
	 */
	PORTAL_WHITELIST_IP_MODIFY,
	/**
	 * This is used for receiving portal whitelisted IP deletion
	 */
	PORTAL_WHITELIST_IP_DELETE,
	/**
	 * This is used for receiving application threat IP actor addition
	 */
	APP_IP_THREAT_ACTOR_ADD,
	/**
	 * This is used for receiving application threat IP actor changes
	 */
	APP_IP_THREAT_ACTOR_MODIFY,
	/**
	 * This is used for receiving application threat IP actor deletion
	 */
	APP_IP_THREAT_ACTOR_DELETE,
	/**
	 * This is used for receiving portal threat IP actor addition
	 */
	PORTAL_IP_THREAT_ACTOR_ADD,
	/**
	 * This is used for receiving portal threat IP actor changes
	 */
	PORTAL_IP_THREAT_ACTOR_MODIFY,
	/**
	 * This is used for receiving portal threat IP actor deletion
	 */
	PORTAL_IP_THREAT_ACTOR_DELETE,
	/**
	 * This is used for receiving application threat user actor addition
	 */
	APP_USER_THREAT_ACTOR_ADD,
	/**
	 * This is used for receiving application threat user actor changes
	 */
	APP_USER_THREAT_ACTOR_MODIFY,
	/**
	 * This is used for receiving application threat user actor deletion
	 */
	APP_USER_THREAT_ACTOR_DELETE,
	/**
	 * This is used for receiving portal threat user actor addition
	 */
	PORTAL_USER_THREAT_ACTOR_ADD,
	/**
	 * This is used for receiving portal threat user actor changes
	 */
	PORTAL_USER_THREAT_ACTOR_MODIFY,
	/**
	 * This is used for receiving portal threat user actor deletion
	 */
	PORTAL_USER_THREAT_ACTOR_DELETE,
	/**
	 * This is used for portal config addition
	 */
	PORTAL_CONFIG_ADD,
	/**
	 * This is used for portal config deletion
	 */
	PORTAL_CONFIG_DELETE,
	/**
	 * This is used for portal config modification
	 */
	PORTAL_CONFIG_MODIFY,
	/**
	 * This is used for portal location rule addition
	 */
	PORTAL_LOCATION_ADD,
	/**
	 * This is used for portal location rule removal
	 */
	PORTAL_LOCATION_DELETE,
	/**
	 * This is used for portal location rule modification
	 */
	PORTAL_LOCATION_MODIFY,
	/**
	 * This is used for protection policy add
	 */
	PROTECTION_POLICY_ADD,
	/**
	 * This is used for protection policy modification
	 */
	PROTECTION_POLICY_MODIFY,
	/**
	 * This is used for protection policy deletion
	 */
	PROTECTION_POLICY_DELETE,
	/**
	 * This is used for protection policy rule add
	 */
	PROTECTION_POLICY_RULE_ADD,
	/**
	 * This is used for protection policy rule modification
	 */
	PROTECTION_POLICY_RULE_MODIFY,
	/**
	 * This is used for protection policy rule deletion
	 */
	PROTECTION_POLICY_RULE_DELETE,
	/**
	 * This has no description, but it is handled like every other constant. It reaches only
	 * listeners registered for CONTROL_MESSAGE, and its "data" array is delivered one object at a
	 * time.
	 */
	CONTROL_MESSAGE;

}
