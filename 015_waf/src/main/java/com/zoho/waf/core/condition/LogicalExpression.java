package com.zoho.waf.core.condition;

import com.zoho.waf.core.rule.Condition;

/**
 * A node of a rule expression tree: either a single condition (leaf, no operator)
 * or two expressions joined by AND / OR.
 */
public class LogicalExpression {

	private final LogicalExpression leftExpr;
	private final LogicalOperator logicalOperator;
	private final LogicalExpression rightExpr;
	private final Condition condition;

	public LogicalExpression(LogicalExpression leftExpr, LogicalOperator logicalOperator, LogicalExpression rightExpr) {
		this.leftExpr = leftExpr;
		this.logicalOperator = logicalOperator;
		this.rightExpr = rightExpr;
		this.condition = null;
	}

	public LogicalExpression(Condition condition) {
		this.leftExpr = null;
		this.logicalOperator = null;
		this.rightExpr = null;
		this.condition = condition;
	}

	/**
	 * @return the operator joining the left and right expressions; null for a single condition
	 */
	public LogicalOperator getLogicalOperator() {
		return logicalOperator;
	}

	public Condition getCondition() {
		return condition;
	}

	public LogicalExpression getLeftExpr() {
		return leftExpr;
	}

	public LogicalExpression getRightExpr() {
		return rightExpr;
	}

	@Override
	public String toString() {
		if (logicalOperator == null) {
			return String.valueOf(condition);
		}
		return "(" + leftExpr + " " + logicalOperator + " " + rightExpr + ")";
	}
}
