package com.zoho.waf.util.constant;

/**
 * Constants of the protected application.
 */
public class AppConstant {

	/**
	 * The URLs the WAF agents call on the WAF server: the server must serve them to agents of any address.
	 */
	public static final ScopedUrls AGENT_SCOPED_URLS = new ScopedUrls("/waf/agent/"); //No I18N

	public static class ScopedUrls {

		private final String[] prefixes;

		ScopedUrls(String... prefixes) {
			this.prefixes = prefixes;
		}

		public boolean isAgentUrl(String path) {
			if (path != null) {
				for (String prefix : prefixes) {
					if (path.startsWith(prefix)) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
