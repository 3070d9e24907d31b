/*
 * Holds a rule that pins a single boolean value. setReference accepts only values WAFCommonUtil
 * recognises as boolean, and create fixes the operator to EQUAL_TO once a Boolean reference
 * exists. update learns from observed inputs, keeping the reference while they agree and dropping
 * it when they differ.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.type.BooleanType;
import com.zoho.waf.core.type.OperatorInterface;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BooleanRule extends ValueRule {
	private static final Logger LOGGER = Logger.getLogger(BooleanRule.class.getName());

    public BooleanRule(RuleEngineManager ruleEngineManager,Rule parent, DataFormat object) throws RuleException {
        super(ruleEngineManager,parent, object);
    }
    public BooleanRule(RuleEngineManager ruleEngineManager,Rule parent,String name, Object value) throws RuleException {
        // The operator is passed as null here; create sets EQUAL_TO later if the reference turns
        // out to be a Boolean.
        super(ruleEngineManager,parent,name, value, (OPERATOR) null);
    }

    @Override
    protected void setReference(Object ref, OperatorInterface opr)  throws RuleException {
        if (WAFCommonUtil.isBoolean(ref)) {
            this.reference = WAFCommonUtil.toBoolean(ref);
        } else if(ref != null) {
            LOGGER.log(Level.SEVERE, "This Boolean rule reference :{0} is not boolean", ref);
            throw new RuleException(RuleErrorCode.INVALID_RULE_REFERENCE);
        }
    }

    @Override
    public void create() throws RuleException {
        if (this.getReference() instanceof Boolean) {
            this.operator = OPERATOR.EQUAL_TO;
        }
    }

    @Override
    public void update(Object input) {
        if (input instanceof BooleanType) {
            input = ((BooleanType) input).getValue();
        } else {
            input = new BooleanType(WAFCommonUtil.toBoolean(input));
        }


        if (this.reference == null) {
            this.reference = input;
        } else if (!Objects.equals(unwrap(this.reference), unwrap(input))) {
            this.reference = null;
            this.operator = null;
        }
    }

    private static Object unwrap(Object value) {
        return value instanceof BooleanType ? ((BooleanType) value).getValue() : value;
    }

	@Override
    public TypeDefinition.TYPE getAssociatedType() {
        return TypeDefinition.TYPE.BOOLEAN;
    }
}
