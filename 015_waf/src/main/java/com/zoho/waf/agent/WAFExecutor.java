package com.zoho.waf.agent;

import java.util.Map;

/**
 * Callback the instrumentation runs around an instrumented call, with the call's arguments by name.
 */
public interface WAFExecutor {

	void call(Map<String, Object> params);
}
