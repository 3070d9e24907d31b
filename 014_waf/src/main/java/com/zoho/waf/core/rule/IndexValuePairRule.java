/*
 * Matches one index/value pair. It holds a nested ValueRule for the value and an optional integer
 * index range that says which positions the pair covers. The range is kept both as the original
 * string, for output, and as a parsed Range, for matching; initialize, setIndex and create each
 * set both together. The nested rule is exposed as the VALUE component, and getData writes it and
 * the index string back under the keys initialize reads.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.IndexValuePairDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.RangeUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Arrays;

public class IndexValuePairRule extends ValueRule {

	private ValueRule valueRule;
	private String indexStr;
	/**
	 * Parsed from indexStr and kept in step with it; getData writes only indexStr.
	 */
	private Range<?> index;

	private static final String VALUE = "VALUE";
	private static final String INDEX = "INDEX";
	private static final int DEFAULT_RANGE_EXTENSION = 10;

	public IndexValuePairRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat ro) throws RuleException {
		super(ruleEngineManager, parent, ro);
	}

	public IndexValuePairRule(RuleEngineManager ruleEngineManager, Rule parent, Rule valueRule) throws RuleException {
		// Built with no DataFormat. The value rule comes from the argument instead, and an
		// argument that is not a ValueRule fails the cast.
		super(ruleEngineManager, parent, (DataFormat) null);
		if (valueRule != null) {
			this.valueRule = (ValueRule) valueRule;
		}
	}

	public IndexValuePairRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object object) throws RuleException {
		super(ruleEngineManager, parent, name, object);
	}

	@Override
	protected void initialize(DataFormat ro) throws RuleException {
		super.initialize(ro);
		DataFormat valueRO = ro.getFirstChildAsFormat(VALUE);
		if (valueRO != null) {
			// The VALUE child is turned into a rule by the manager with this rule as its parent;
			// the result must be a ValueRule or the cast throws.
			this.valueRule = (ValueRule) getRuleEngineManager().getRuleInstance(this, valueRO);
		}
		String rangeStr = ro.getString(INDEX);
		if (rangeStr != null) {
			this.indexStr = rangeStr;
			this.index = RangeUtil.createFixedRangeForInteger(INDEX, rangeStr, DEFAULT_RANGE_EXTENSION, false);
		}
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType() {
		return TypeDefinition.TYPE.INDEX_VALUE_PAIR;
	}

	public ValueRule getValueRule() {
		return valueRule;
	}

	public Range<?> getIndex() {
		return index;
	}

	public void setIndex(String rangeStr) {
		if (rangeStr != null) {
			this.indexStr = rangeStr;
			this.index = RangeUtil.createFixedRangeForInteger(INDEX, rangeStr, DEFAULT_RANGE_EXTENSION, false);
		}

	}

	/**
	 * True when both bounds of the other rule's index lie inside this rule's index; for example,
	 * this 0 to 10 and other 2 to 5 gives true. If either index is missing the result is false,
	 * and both bounds are cast to Integer.
	 */
	public boolean isRangeSubset(IndexValuePairRule rule) {
		if (index != null && rule.getIndex() != null) {
			int lowerlimit = (Integer) rule.getIndex().getLowerLimit();
			int upperlimit = (Integer) rule.getIndex().getUpperLimit();
			return index.contains(lowerlimit) && index.contains(upperlimit);
		}
		return false;
	}

	@Override
	public void setComponentRule(Component component, Rule rule) {
		if (component instanceof IndexValuePairDefinition.INDEX_VALUE_PAIR_COMPONENT) {
			IndexValuePairDefinition.INDEX_VALUE_PAIR_COMPONENT indexValuePairComponent = (IndexValuePairDefinition.INDEX_VALUE_PAIR_COMPONENT) component;
			// Only VALUE is stored; any other component of this enum is dropped and not passed to
			// the parent.
			switch (indexValuePairComponent) {
			case VALUE:
				this.valueRule = (ValueRule) rule;
				break;
			}
			return;
		} else {
			super.setComponentRule(component, rule);
		}
	}

	@Override
	public Rule getComponentRule(Component component) {
		if (component instanceof IndexValuePairDefinition.INDEX_VALUE_PAIR_COMPONENT) {
			IndexValuePairDefinition.INDEX_VALUE_PAIR_COMPONENT indexValuePairComponent = (IndexValuePairDefinition.INDEX_VALUE_PAIR_COMPONENT) component;
			switch (indexValuePairComponent) {
			case VALUE:
				return getValueRule();
			default:
				return null;
			}
		}
		return super.getComponentRule(component);
	}

	@Override
	public void create() throws RuleException {
		// The reference is read as an IndexValuePairDefinition. Its single index becomes a
		// one-point range, so index 3 gives a range from 3 to 3, and indexStr is rebuilt from it
		// before the parent's create runs.
		IndexValuePairDefinition indexValuePairDef = (IndexValuePairDefinition) this.getReference();
		if (indexValuePairDef != null) {
			this.index = Range.createRange(indexValuePairDef.getIndex(), indexValuePairDef.getIndex(), null);
			this.indexStr = RangeUtil.convertRangeToString(Arrays.asList(index));
		}

		super.create();
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		if (valueRule != null) {
			data.putChildViaFormat(VALUE, valueRule.getData(formatter));
		}

		if (indexStr != null) {
			data.put(INDEX, indexStr);
		}
		return data;
	}
}
