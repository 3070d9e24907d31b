package com.zoho.waf.core.condition;

/**
 * Joins two conditions of a rule expression.
 */
public enum LogicalOperator {
	AND, OR
}
