package com.zoho.waf.util.constant;

/**
 * Constants of the agent configuration (waf properties).
 */
public class AgentConfigurationConstant {

	/**
	 * Values of waf.config.source: where the agent reads its WAF configuration from.
	 */
	public enum WAF_CONFIG_SOURCE_VALUE {
		REMOTE, LOCAL
	}
}
