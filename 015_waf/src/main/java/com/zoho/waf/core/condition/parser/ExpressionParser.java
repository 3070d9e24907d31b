/*
 * Builds a LogicalExpression tree from a condition expression. A subclass's parse(operator, obj)
 * walks the input recursively. It calls parseExpr to combine two sub-parts under an operator and
 * parseCondition for leaf nodes. Leaves are turned into Condition objects by the injected
 * conditionProvider. The static parse picks the concrete parser from the first character of the
 * text.
 */
package com.zoho.waf.core.condition.parser;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.parser.error.ExpressionParseException;
import com.zoho.waf.core.rule.Condition;
import com.zoho.waf.util.function.FunctionWithException;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ExpressionParser {
	
	private static final Logger LOGGER = Logger.getLogger(ExpressionParser.class.getName());
	/**
	 * Converts one leaf node of the input into a Condition. Any failure it reports surfaces as
	 * ExpressionParseException.
	 */
	private FunctionWithException<Object, ? extends Condition, ExpressionParseException> conditionProvider;
	
	public ExpressionParser(FunctionWithException<Object, ? extends Condition, ExpressionParseException> conditionProvider) {
		this.conditionProvider=conditionProvider;
	}
	
	/**
	 * Starts the recursion with OR as the enclosing operator. The subclass decides how nested
	 * levels relate to it.
	 */
	public LogicalExpression parse(Object obj) throws ExpressionParseException{
		return parse(LogicalOperator.OR, obj);
	}
	
	protected abstract LogicalExpression parse(LogicalOperator operator,Object obj) throws ExpressionParseException;

	/**
	 * Parses both operands under the same enclosing operator before joining them. An operand that
	 * is already a LogicalExpression can pass through unchanged if the subclass allows it.
	 */
	protected LogicalExpression parseExpr(LogicalOperator operator,Object left,Object right) throws ExpressionParseException {
		LogicalExpression leftExpr = parse(operator,left);
		LogicalExpression rightExpr = parse(operator,right);
		return newExprInstance(operator,leftExpr, rightExpr);
	}
	
	protected LogicalExpression parseCondition(Object conditionObj) throws ExpressionParseException {
		Condition condition = conditionProvider.apply(conditionObj);
		return newExprInstance(condition);
	}

	protected LogicalExpression newExprInstance(LogicalOperator operator, LogicalExpression leftExpr, LogicalExpression rightExpr) {
		return new LogicalExpression(leftExpr, operator, rightExpr);
	}
	
	protected LogicalExpression newExprInstance(Condition condition) {
		return new LogicalExpression(condition);
	}

	/**
	 * Checks the first character without trimming, so "{..." or "[..." goes to the JSON parser.
	 * Any other text, including JSON with leading spaces, goes to the string parser. A null
	 * expression is logged and rejected with INVALID_EXPRESSION.
	 */
	public static LogicalExpression parse(FunctionWithException<Object, Condition, ExpressionParseException> conditionProvider,String expression) throws ExpressionParseException {
		if(expression==null) {
			LOGGER.log(Level.SEVERE,"Expression is null");
			throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION);
		}
		ExpressionParser parser;
		if(expression.startsWith("{")||expression.startsWith("[")) {
			parser = new JSONExpressionParser(conditionProvider);
		} else {
			parser = new StringExpressionParser(conditionProvider);
		}
		return parser.parse(expression);
	}
}
