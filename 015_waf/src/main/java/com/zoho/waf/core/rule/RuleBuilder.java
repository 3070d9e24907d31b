package com.zoho.waf.core.rule;

/**
 * Builds a rule of type R through the builder B.
 */
public interface RuleBuilder<R, B> {

	R build();
}
