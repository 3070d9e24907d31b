package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.OPERATOR;

/**
 * A condition of a logical expression: a rule referred by its tag, compared with its operator against its reference.
 */
public interface Condition {

	String getTag();

	Object getReference();

	OPERATOR getOperator();
}
