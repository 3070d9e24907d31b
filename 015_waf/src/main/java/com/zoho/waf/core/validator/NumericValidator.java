package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.Numeric;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.Range;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates a number (short, int, long, float, double or big integer, as the rule's type) with the rule's operator:
 * equality, list membership, range and ordering.
 */
public class NumericValidator extends ValueValidator {

	private static final Logger LOGGER = Logger.getLogger(NumericValidator.class.getName());

	private Numeric numeric;

	public NumericValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	@Override
	protected void parse() throws ParseException {
		if (input instanceof Numeric) {
			this.numeric = (Numeric) input;
		} else if (input instanceof Number) {
			this.numeric = new Numeric((Number) input);
		} else if (input != null) {
			try {
				this.numeric = new Numeric(parse(input.toString().trim(), valueRule.getAssociatedType()));
			} catch (NumberFormatException e) {
				LOGGER.log(Level.FINE, "The input:{0} is not a number of type {1}", new Object[] { input, valueRule.getAssociatedType() });
				throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT, e);
			}
		}
	}

	private static Number parse(String value, TypeDefinition.TYPE type) {
		switch (type) {
			case SHORT:
				return Short.parseShort(value);
			case INT:
				return Integer.parseInt(value);
			case LONG:
				return Long.parseLong(value);
			case FLOAT:
				float f = Float.parseFloat(value);
				if (Float.isInfinite(f) || Float.isNaN(f)) {
					throw new NumberFormatException(value);
				}
				return f;
			case DOUBLE:
				double d = Double.parseDouble(value);
				if (Double.isInfinite(d) || Double.isNaN(d)) {
					throw new NumberFormatException(value);
				}
				return d;
			default:
				return new BigInteger(value);
		}
	}

	@Override
	public Object getParsedObject() throws ParseException {
		if (numeric == null) {
			parse();
		}
		return numeric;
	}

	@Override
	protected Comparable getInputForRangeCheck() throws ParseException {
		Number value = ((Numeric) getParsedObject()).getValue();
		return (Comparable) value;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected boolean compare() throws ParseException {
		Numeric parsed = (Numeric) getParsedObject();
		if (parsed == null) {
			return false;
		}
		if (rule.getOperator() == null) {
			return true;
		}
		BigDecimal value = toDecimal(parsed.getValue());
		Object reference = rule.getReference();
		switch (rule.getOperator()) {
			case EQUAL_TO:
				return value.compareTo(toDecimal(reference)) == 0;
			case NOT_EQUAL:
				return value.compareTo(toDecimal(reference)) != 0;
			case GREATER_THAN:
				return value.compareTo(toDecimal(reference)) > 0;
			case GREATER_EQUAL:
				return value.compareTo(toDecimal(reference)) >= 0;
			case LESS_THAN:
				return value.compareTo(toDecimal(reference)) < 0;
			case LESS_EQUAL:
				return value.compareTo(toDecimal(reference)) <= 0;
			case CONTAINS:
			case IN:
				return inReference(value, reference);
			case NOT_IN:
				return !inReference(value, reference);
			case RANGE:
				List<Range<?>> ranges = valueRule.getRanges();
				if (ranges != null && !ranges.isEmpty()) {
					for (Range range : ranges) {
						if (range.contains(getInputForRangeCheck())) {
							return true;
						}
					}
					return false;
				}
				return true;
			default:
				return true;
		}
	}

	private static boolean inReference(BigDecimal value, Object reference) {
		if (reference instanceof Collection) {
			for (Object item : (Collection<?>) reference) {
				if (value.compareTo(toDecimal(item)) == 0) {
					return true;
				}
			}
			return false;
		}
		return value.compareTo(toDecimal(reference)) == 0;
	}

	private static BigDecimal toDecimal(Object number) {
		return new BigDecimal(String.valueOf(number).trim());
	}
}
