/*
 * Models a domain-name rule with three component rules (TLD, SLD, LLD) and three boolean property
 * rules (malicious, internal, trusted). Properties are read in initialize and components in
 * initComponentRules, both from a DataFormat, while the Builder sets the same fields fluently in
 * code. getPropertyRule answers the three domain properties directly and passes every other
 * property to ValueRule. getData writes only the non-null parts back out under the same keys they
 * are read from.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.type.def.DomainDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class DomainRule extends ValueRule {
    /**
     * Component rules stay null when the data or builder supplies none; getData skips null ones.
     */
    private Rule tldRule;
    private Rule sldRule;
    private Rule lldRule;
    /**
     * Each property is a BooleanRule so it can carry its own reference value, filled from the
     * matching DOMAIN_PROPERTY entry.
     */
    private BooleanRule malicious;
    private BooleanRule trusted;
    private BooleanRule internal;

    /**
     * Creates an empty rule with no parent or data; the Builder starts from this and fills fields
     * afterwards.
     */
    public DomainRule(RuleEngineManager ruleEngineManager) throws RuleException {
        super(ruleEngineManager);
    }

    public DomainRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException {
        super(ruleEngineManager, parent, object);
    }

    @Override
    protected void initialize(DataFormat object) throws RuleException {
        super.initialize(object);

        this.malicious = getBooleanPropertyRule(DomainDefinition.DOMAIN_PROPERTY.MALICIOUS, object);
        this.internal = getBooleanPropertyRule(DomainDefinition.DOMAIN_PROPERTY.INTERNAL, object);
        this.trusted = getBooleanPropertyRule(DomainDefinition.DOMAIN_PROPERTY.TRUSTED, object);
    }

    @Override
    public void initComponentRules(DataFormat object) throws RuleException {
        super.initComponentRules(object);
        this.tldRule = initComponentRule(DomainDefinition.DOMAIN_COMPONENT.TLD, object);
        this.sldRule = initComponentRule(DomainDefinition.DOMAIN_COMPONENT.SLD, object);
        this.lldRule = initComponentRule(DomainDefinition.DOMAIN_COMPONENT.LLD, object);
    }

    public Rule getTldRule() {
        return tldRule;
    }

    public Rule getLldRule() {
        return lldRule;
    }

    public Rule getSldRule() {
        return sldRule;
    }

    public BooleanRule malicious() {
        return this.malicious;
    }

    public BooleanRule internal() {
        return this.internal;
    }

    public BooleanRule trusted() {
        return this.trusted;
    }

    @Override
    public TypeDefinition.TYPE getAssociatedType() {
        return TypeDefinition.TYPE.DOMAIN;
    }

    @Override
    public Rule getPropertyRule(Property property) {
        // A property of another enum type, or a domain property without its own case, falls
        // through to the ValueRule lookup.
        if (property instanceof DomainDefinition.DOMAIN_PROPERTY) {
            DomainDefinition.DOMAIN_PROPERTY domainProperty = (DomainDefinition.DOMAIN_PROPERTY) property;
            switch (domainProperty) {
                case MALICIOUS:
                    return this.malicious;

                case INTERNAL:
                    return this.internal;

                case TRUSTED:
                    return this.trusted;

                default:
                    break;
            }
        }
        return super.getPropertyRule(property);
    }
    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = super.getData(formatter);
        if(tldRule != null) {
            data.putChildViaFormat(DomainDefinition.DOMAIN_COMPONENT.TLD.getName(), this.tldRule.getData( formatter));
        }
        if(sldRule != null) {
            data.putChildViaFormat(DomainDefinition.DOMAIN_COMPONENT.SLD.getName(), this.sldRule.getData(formatter));
        }
        if(lldRule != null) {
            data.putChildViaFormat(DomainDefinition.DOMAIN_COMPONENT.LLD.getName(), this.lldRule.getData( formatter));
        }
        if(malicious != null) {
            putBooleanProperty(DomainDefinition.DOMAIN_PROPERTY.MALICIOUS, this.malicious, data);
        }
        if(internal != null) {
            putBooleanProperty(DomainDefinition.DOMAIN_PROPERTY.INTERNAL, this.internal, data);
        }
        if(trusted != null) {
            putBooleanProperty(DomainDefinition.DOMAIN_PROPERTY.TRUSTED, this.trusted, data);
        }
        return data;
    }
    /**
     * Concrete builder for DomainRule itself; it seeds AbstractBuilder with a fresh empty rule and
     * fixes the self type to Builder.
     */
    public static final class Builder extends AbstractBuilder<DomainRule, Builder> {
        public Builder(RuleEngineManager ruleEngineManager) throws RuleException {
            super(new DomainRule(ruleEngineManager));
        }
    }

    /**
     * The recursive type parameters let builders of DomainRule subclasses reuse these setters
     * while self() still returns their own builder type, so chained calls keep subclass methods
     * available.
     */
    protected static class AbstractBuilder<R extends DomainRule, B extends AbstractBuilder
            <R, B>> extends ValueRule.AbstractBuilder<R, B> {

        protected AbstractBuilder(R rule) throws RuleException {
            super(rule);
        }

        public B tld(Rule tldRule) {
            // The rule is both kept in the typed field, read by getTldRule and getData, and passed
            // to addComponentRule for the parent class's component handling; sld and lld follow
            // the same pattern.
            getRule().tldRule = tldRule;
            addComponentRule(DomainDefinition.DOMAIN_COMPONENT.TLD, tldRule);
            return self();
        }

        public B sld(Rule sldRule) {
            getRule().sldRule = sldRule;
            addComponentRule(DomainDefinition.DOMAIN_COMPONENT.SLD, sldRule);
            return self();
        }

        public B lld(Rule lldRule) {
            getRule().lldRule = lldRule;
            addComponentRule(DomainDefinition.DOMAIN_COMPONENT.LLD, lldRule);
            return self();
        }

        public B malicious(boolean booleanValue) throws RuleException {
            // The boolean becomes a BooleanRule built by getBooleanPropertyRule for the MALICIOUS
            // property, replacing any earlier one; trusted and internal below work the same way.
            getRule().malicious = getBooleanPropertyRule(DomainDefinition.DOMAIN_PROPERTY.MALICIOUS, booleanValue);
            return self();
        }

        public B trusted(boolean booleanValue) throws RuleException {
            getRule().trusted = getBooleanPropertyRule(DomainDefinition.DOMAIN_PROPERTY.TRUSTED, booleanValue);
            return self();
        }

        public B internal(boolean booleanValue) throws RuleException {
            getRule().internal = getBooleanPropertyRule(DomainDefinition.DOMAIN_PROPERTY.INTERNAL, booleanValue);
            return self();
        }

        protected DomainRule getRule() {
            // The cast holds because the builder's constructor only accepts R, which is bounded to
            // DomainRule.
            return (DomainRule) rule;
        }
    }

}
