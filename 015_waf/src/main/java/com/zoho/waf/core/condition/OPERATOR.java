/*
 * Lists the comparison operators a condition can use. Each operator has a long name, an optional
 * short name and an optional symbol, all of which getOperator accepts when resolving input text.
 * hasReference tells whether the operator compares against a reference value. getReferenceFormat
 * gives the expected shape of that reference (range, list, regex or template) for the operators
 * declared with one.
 */
package com.zoho.waf.core.condition;

import com.zoho.waf.core.type.OperatorInterface;
import com.zoho.waf.core.type.ReferenceFormat;
import com.zoho.waf.core.type.def.NumericDefinition;
import com.zoho.waf.core.type.def.StringDefinition;

public enum OPERATOR implements OperatorInterface {
	EQUAL_TO("equal_to", "eq", "="),
	NOT_EQUAL("not_equal", "ne", "!="),
	RANGE("range", "ra", NumericDefinition.NUMERIC_REFERENCE_FORMAT.RANGE),
	STARTS_WITH("starts_with", "sw"),
	ENDS_WITH("ends_with", "ew"),
	CONTAINS("contains", "cs"),
	NOT_CONTAINS("not_contains", "ncs"),
	IN("in", "in",StringDefinition.STRING_REFERENCE_FORMAT.LIST),
	NOT_IN("not_in", "nin",StringDefinition.STRING_REFERENCE_FORMAT.LIST),
	REGEX_FIND("regex_find", "ref",StringDefinition.STRING_REFERENCE_FORMAT.REGEX),
	REGEX_MATCH("regex_match", "rem",StringDefinition.STRING_REFERENCE_FORMAT.REGEX),
	PARALLEL_MATCH("parallel_match", "pm",StringDefinition.STRING_REFERENCE_FORMAT.LIST),
	TEMPLATE_MATCH("template_match", "tm",StringDefinition.STRING_REFERENCE_FORMAT.TEMPLATE),
	GREATER_EQUAL("greater_equal", "ge", ">="),
	LESS_EQUAL("less_equal", "le", "<="),
	GREATER_THAN("greater_than", "gt", ">"),
	LESS_THAN("less_than", "lt", "<"),
	BETWEEN("between",false),
	IS_VALID("is_valid",false),
	HAS("has",false),
	NOT_HAS("not_has",false),
	IS_EMPTY("is_empty",false),
	LIKE("like",false),
	NOT_LIKE("not_like",false),
	;
	
	private final String name;
	private final String shortName;
	private final String symbol;
	private final boolean hasReference;
	/**
	 * Not final because the ReferenceFormat constructor sets it after delegating to this(). It
	 * stays null for operators declared without a format.
	 */
	private ReferenceFormat referenceFormat;

	/**
	 * Used by the operators that have only a long name, such as BETWEEN or IS_EMPTY. They get no
	 * short name or symbol and take no reference value.
	 */
	OPERATOR(String name,boolean hasReference) {
		this(name,null,null,hasReference);
	}

	OPERATOR(String name, String shortName) {
		this(name, shortName, null ,true);
	}

	OPERATOR(String name, String shortName,String symbol) {
		this(name, shortName, symbol ,true);
	}

	OPERATOR(String name, String shortName,ReferenceFormat referenceFormat) {
		this(name, shortName, null ,true);
		this.referenceFormat=referenceFormat;
	}

	OPERATOR(String name, String shortName,String symbol, boolean hasReference) {
		this.name = name;
		this.shortName = shortName;
		this.symbol = symbol;
		this.hasReference = hasReference;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	@Override
	public String getSymbol() {
		return symbol;
	}

	public boolean hasReference() {
		return hasReference;
	}

	public ReferenceFormat getReferenceFormat() {
		return referenceFormat;
	}

	@Override
	public String getValue() {
		return getName();
	}

	/**
	 * Walks the constants in declaration order and returns the first one whose name, short name or
	 * symbol matches, ignoring case. For example, "GE", ">=" and "greater_equal" all resolve to
	 * GREATER_EQUAL. Unknown text returns null. Null input also returns null, because
	 * equalsIgnoreCase(null) is false for every field.
	 */
	public static OPERATOR getOperator(String name) {
		for (OPERATOR operator : values()) {
			if (operator.name.equalsIgnoreCase(name)) {
				return operator;
			} else if (operator.shortName != null && operator.shortName.equalsIgnoreCase(name)) {
				return operator;
			} else if (operator.symbol != null && operator.symbol.equalsIgnoreCase(name)) {
				return operator;
			}
		}
		return null;
	}
}
