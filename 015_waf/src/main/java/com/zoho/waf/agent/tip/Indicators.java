package com.zoho.waf.agent.tip;

/**
 * Threat intelligence indicator feeds; each is a file of sorted records "indicator bytes + meta bytes":
 * IPv4 (4 bytes), IPv6 (16 bytes), domains, URLs and file hashes (SHA-256, 32 bytes).
 */
public enum Indicators {
	IPV4(4, 2), IPV6(16, 2), DOMAIN(32, 2), URL(32, 2),
	CS_IPV4(4, 2), CS_IPV6(16, 2), CS_DOMAIN(32, 2), CS_URL(32, 2),
	CERT_IN_IPV4(4, 2), CERT_IN_IPV6(16, 2), CERT_IN_DOMAIN(32, 2), CERT_IN_URL(32, 2),
	NCIIPC_IPV4(4, 2), NCIIPC_IPV6(16, 2), NCIIPC_DOMAIN(32, 2), NCIIPC_URL(32, 2),
	RBI_IPV4(4, 2), RBI_IPV6(16, 2), RBI_DOMAIN(32, 2), RBI_URL(32, 2),
	ZOHO_IPV4(4, 2), ZOHO_IPV6(16, 2), ZOHO_DOMAIN(32, 2), ZOHO_URL(32, 2),
	TOR_IPV4(4, 0), TOR_IPV6(16, 0),
	COMMUNITY_FILEHASH_DAILY(32, 0), COMMUNITY_FILEHASH_MAIN(32, 0),
	PREMIUM_FILEHASH_DAILY(32, 0), PREMIUM_FILEHASH_MAIN(32, 0);

	private final int indicatorSize;
	private final int numberOfMeta;

	Indicators(int indicatorSize, int numberOfMeta) {
		this.indicatorSize = indicatorSize;
		this.numberOfMeta = numberOfMeta;
	}

	/**
	 * @return the name of the feed file (without .bin)
	 */
	public String getIndicatorType() {
		return name().toLowerCase();
	}

	public int getIndicatorSize() {
		return indicatorSize;
	}

	public int getNumberOfMeta() {
		return numberOfMeta;
	}
}
