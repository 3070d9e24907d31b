/*
 * Value rule for single characters that adds nothing to ValueRule beyond reporting CHAR as its
 * type, so parsing, references and serialisation all come from the parent class.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;

public class CharacterRule extends ValueRule {

    public CharacterRule(RuleEngineManager ruleEngineManager,Rule parent, DataFormat object) throws RuleException {
        super(ruleEngineManager, parent, object);
    }

    public CharacterRule(RuleEngineManager ruleEngineManager,Rule parent,String name, Object value) throws RuleException {
        super(ruleEngineManager, parent, name, value);
    }
    @Override
    public TypeDefinition.TYPE getAssociatedType() {
        return TypeDefinition.TYPE.CHAR;
    }

}
