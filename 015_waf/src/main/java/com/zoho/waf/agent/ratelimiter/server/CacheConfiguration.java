package com.zoho.waf.agent.ratelimiter.server;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;

/**
 * A Redis cache the app configures for its rate limit windows (CACHE_CONFIGURATION records of the app):
 * pool name, category and database.
 */
public class CacheConfiguration {

	private final String poolName;
	private final String category;
	private final int db;

	public CacheConfiguration(DataFormat data) {
		this.poolName = data.getString("POOL_NAME");
		this.category = data.getString("CATEGORY");
		this.db = data.get("DB") != null ? WAFCommonUtil.toInt(data.getString("DB")) : 0;
	}

	@Override
	public String toString() {
		return "CacheConfiguration[pool=" + poolName + ", category=" + category + ", db=" + db + "]"; //No I18N
	}
}
