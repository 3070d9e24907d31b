package com.zoho.waf.agent.http;

import com.zoho.waf.core.attack.AttackMeta;

/**
 * Tracks what the agent decided for one access: the attacks it allowed, suspected or blocked.
 */
public abstract class HttpAccessTracker {

	public abstract void allowed(AttackMeta attackMeta);

	public abstract void suspected(AttackMeta attackMeta);

	public abstract void blocked(AttackMeta attackMeta);

	public abstract void blocked();
}
