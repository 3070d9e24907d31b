package com.zoho.waf.core.type;

/**
 * Comparison operator of a rule condition.
 */
public interface OperatorInterface {

	String getSymbol();

	String getValue();
}
