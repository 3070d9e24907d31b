package com.zoho.waf.core.condition.parser;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.parser.error.ExpressionParseException;
import com.zoho.waf.core.rule.Condition;
import com.zoho.waf.util.function.FunctionWithException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parses a rule expression written as text, like {@code "(r1 AND r2) OR r3"}, into a {@link LogicalExpression}.
 * Operands are rule tags, resolved to conditions by the condition provider. Operators are AND / OR (any case),
 * also written {@code &&} / {@code ||} or {@code &} / {@code |}; AND binds tighter than OR, both group left to right,
 * and parentheses group.
 */
public class StringExpressionParser extends ExpressionParser {

	private static final Logger LOGGER = Logger.getLogger(StringExpressionParser.class.getName());

	private static final String OPEN = "(";
	private static final String CLOSE = ")";

	public StringExpressionParser(FunctionWithException<Object, ? extends Condition, ExpressionParseException> conditionProvider) {
		super(conditionProvider);
	}

	@Override
	protected LogicalExpression parse(LogicalOperator operator, Object obj) throws ExpressionParseException {
		if (obj instanceof LogicalExpression) {
			return (LogicalExpression) obj;
		}
		if (!(obj instanceof String)) {
			LOGGER.log(Level.SEVERE, "Invalid expression object \"{0}\"", obj);
			throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION);
		}
		List<String> tokens = tokenize((String) obj);
		if (tokens.isEmpty()) {
			throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION, "empty expression");
		}
		int[] position = {0};
		LogicalExpression expression = parseOr(tokens, position);
		if (position[0] != tokens.size()) {
			throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION, "unexpected \"" + tokens.get(position[0]) + "\" in " + obj);
		}
		return expression;
	}

	private LogicalExpression parseOr(List<String> tokens, int[] position) throws ExpressionParseException {
		LogicalExpression expression = parseAnd(tokens, position);
		while (position[0] < tokens.size() && toOperator(tokens.get(position[0])) == LogicalOperator.OR) {
			position[0]++;
			expression = newExprInstance(LogicalOperator.OR, expression, parseAnd(tokens, position));
		}
		return expression;
	}

	private LogicalExpression parseAnd(List<String> tokens, int[] position) throws ExpressionParseException {
		LogicalExpression expression = parseOperand(tokens, position);
		while (position[0] < tokens.size() && toOperator(tokens.get(position[0])) == LogicalOperator.AND) {
			position[0]++;
			expression = newExprInstance(LogicalOperator.AND, expression, parseOperand(tokens, position));
		}
		return expression;
	}

	private LogicalExpression parseOperand(List<String> tokens, int[] position) throws ExpressionParseException {
		if (position[0] >= tokens.size()) {
			throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION, "operand missing at the end");
		}
		String token = tokens.get(position[0]++);
		if (OPEN.equals(token)) {
			LogicalExpression expression = parseOr(tokens, position);
			if (position[0] >= tokens.size() || !CLOSE.equals(tokens.get(position[0]))) {
				throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION, "\")\" missing");
			}
			position[0]++;
			return expression;
		}
		if (CLOSE.equals(token) || toOperator(token) != null) {
			throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION, "operand expected before \"" + token + "\"");
		}
		LogicalExpression expression = parseCondition(token);
		if (expression == null || expression.getCondition() == null) {
			throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION, "no rule for \"" + token + "\"");
		}
		return expression;
	}

	private static LogicalOperator toOperator(String token) {
		if ("AND".equalsIgnoreCase(token) || "&&".equals(token) || "&".equals(token)) {
			return LogicalOperator.AND;
		}
		if ("OR".equalsIgnoreCase(token) || "||".equals(token) || "|".equals(token)) {
			return LogicalOperator.OR;
		}
		return null;
	}

	private static List<String> tokenize(String expression) {
		List<String> tokens = new ArrayList<>();
		int i = 0;
		int length = expression.length();
		while (i < length) {
			char c = expression.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '(' || c == ')') {
				tokens.add(String.valueOf(c));
				i++;
			} else if (c == '&' || c == '|') {
				int end = (i + 1 < length && expression.charAt(i + 1) == c) ? i + 2 : i + 1;
				tokens.add(expression.substring(i, end));
				i = end;
			} else {
				int start = i;
				while (i < length && !Character.isWhitespace(expression.charAt(i)) && "()&|".indexOf(expression.charAt(i)) == -1) {
					i++;
				}
				tokens.add(expression.substring(start, i));
			}
		}
		return tokens;
	}
}
