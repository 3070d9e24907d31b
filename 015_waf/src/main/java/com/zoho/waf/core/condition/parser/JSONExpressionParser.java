/*
 * Parses JSON condition expressions. JSON objects become single conditions, and arrays combine
 * their elements. The operator alternates by nesting depth: a top-level array joins its items with
 * AND, an array inside it joins with OR, and so on. A plain string is first deserialized into an
 * object or array and then handed down this same path.
 */
package com.zoho.waf.core.condition.parser;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.parser.error.ExpressionParseException;
import com.zoho.waf.core.rule.Condition;
import com.zoho.waf.util.function.FunctionWithException;
import com.zoho.waf.util.json.JSONFactory;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONExpressionParser extends ExpressionParser {
	
	private static final Logger LOGGER = Logger.getLogger(JSONExpressionParser.class.getName());
	
	public JSONExpressionParser(FunctionWithException<Object, ? extends Condition, ExpressionParseException> conditionProvider) {
		super(conditionProvider);
	}

	/**
	 * Trims the string, then treats a leading "{" as an object and anything else as an array.
	 * Deserialization IOExceptions are logged and rethrown as INVALID_EXPRESSION. Non-string input
	 * goes straight to the recursive parse with OR.
	 */
	@Override
	public LogicalExpression parse(Object obj) throws ExpressionParseException {
		if(obj instanceof String) {
			String conditionsAsString=((String) obj).trim();
			try {
				if(conditionsAsString.startsWith("{")) {
					return super.parse(JSONFactory.library().desJSONObject(conditionsAsString));
				}
				return super.parse(JSONFactory.library().desJSONArray(conditionsAsString));
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Expression parsing failed with exception :{0}",e.getMessage());
				throw new ExpressionParseException(ExpressionParseException.ErrorCode.INVALID_EXPRESSION,e);
			}
		}
		return super.parse(obj);
	}
	
	/**
	 * Using OR as the enclosing operator makes the array's elements join with AND.
	 */
	public LogicalExpression parse(JSONArray jsonarray) throws ExpressionParseException {
		return parse(LogicalOperator.OR, jsonarray);
	}
	
	/**
	 * A lone object is a single condition with no operator node.
	 */
	public LogicalExpression parse(JSONObject jsonObj) throws ExpressionParseException {
		return parseCondition(jsonObj);
	}
	
	@Override
	protected LogicalExpression parse(LogicalOperator operator,Object obj) throws ExpressionParseException {
		// Lets the folding loop below pass its partial result back in as the left operand without
		// re-parsing it.
		if (obj instanceof LogicalExpression) {
			return (LogicalExpression)obj;
		} else if(obj instanceof JSONObject) {
			return parseCondition(obj);
		} else if(obj instanceof JSONArray) {
			JSONArray jsonArray=(JSONArray) obj;
			LogicalExpression expression = null;
			// Flips the operator at each array level, so [[a,b],c] parses as (a OR b) AND c.
			LogicalOperator nextOperator=operator==LogicalOperator.AND?LogicalOperator.OR:LogicalOperator.AND;
			// A one-element array is unwrapped rather than joined. Its element is parsed at the
			// next depth, so a nested array inside it flips the operator again.
			if(jsonArray.length() == 1) {
				return parse(nextOperator,jsonArray.get(0));
			}
			// Folds from the left. For [a,b,c], the first pass consumes a and b through ++i,
			// giving (a AND b). The next pass with i=2 gives ((a AND b) AND c). An empty array
			// skips the loop and returns null.
			for(int i=0;i<jsonArray.length();i++) {
				Object left;
				Object right;
				if(expression == null) {
					left=jsonArray.get(i);
					right=jsonArray.get(++i);
				} else {
					left=expression;
					right=jsonArray.get(i);
				}
				expression=parseExpr(nextOperator, left, right);
			}
			return expression;
		}
		// Anything other than an expression, object or array is logged and yields null instead of
		// an exception.
		LOGGER.log(Level.WARNING,"Invalid object \"{0}\"",obj);
		return null;
	}

}
