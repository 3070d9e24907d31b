/*
 * Describes a collection input by a maximum size and an optional rule for its items. initialize
 * reads both from a DataFormat and accepts only a SPLIT transformer, while create derives them
 * from a sample collection through learning. update widens the size limit as larger inputs are
 * seen, and getData writes back whatever differs from the defaults.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.rule.transformer.Transformer;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CollectionInputRule extends ValueRule {
    private static final Logger LOGGER = Logger.getLogger(CollectionInputRule.class.getName());

    public static final String ITEM = "ITEM";
    private static final String MAX_SIZE = "MAX_SIZE";
    private static final String RESOURCE_NAME = "wcollectioninputrule";
    /**
     * Size limit used when none is configured; getData omits MAX_SIZE while the limit equals this
     * value, so a reload restores it.
     */
    private static final int DEFAULT_LIMIT = 10;

    protected int maxSize;
    protected Rule itemRule;


    public CollectionInputRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException {
        super(ruleEngineManager, parent, object);

    }

    public CollectionInputRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object object) throws RuleException {
        super(ruleEngineManager, parent, name, object);
        // This constructor reads no MAX_SIZE entry, so the default limit is set explicitly here.
        this.maxSize = DEFAULT_LIMIT;
    }

    @Override
    public void initialize(DataFormat data) throws RuleException {
        super.initialize(data);

        Object maxSizeObj = data.get(MAX_SIZE);
        if (WAFCommonUtil.isValid(maxSizeObj)) {
            // MAX_SIZE may arrive as an Integer or a numeric String; a String such as "25" is
            // parsed to 25, and a non-numeric one makes parseInt throw NumberFormatException.
            this.maxSize = maxSizeObj instanceof Integer ? (int) maxSizeObj : Integer.parseInt((String) maxSizeObj);
        } else {
            this.maxSize = DEFAULT_LIMIT;
        }


        DataFormat itemRO = data.getFirstChildAsFormat(ITEM);
        if (itemRO != null) {
            // The item rule is created with this collection rule as its parent.
            this.itemRule = getRuleEngineManager().getRuleInstance(this, itemRO);
        }

        //Validation
        if (getTransformer() != null && !getTransformer().getTransformerType().equals(Transformer.TRANSFORMER_TYPE.SPLIT)) {
            LOGGER.log(Level.SEVERE, "Invalid Transformer:{0} configured for collectionInputRule,  Only Split Transformers must be configured for Collection Input Rule ", new Object[]{getTransformer().getTransformerType()});
            throw new RuleException(RuleErrorCode.INVALID_TRANSFORMER_TYPE);
        }

    }

    public int getMaxSize() {
        return maxSize;
    }

    public Rule getItemRule() {
        return itemRule;
    }
    @Override
    public TypeDefinition.TYPE getAssociatedType() {
        return TypeDefinition.TYPE.COLLECTION;
    }

    @Override
    public void create() throws RuleException {
        if (getReference() instanceof Collection) {
            Collection<?> collection = (Collection) getReference();
            // A learned limit is the sample's exact size, e.g. 3 for a three-element list.
            maxSize = collection.size();
            RuleSet r = new RuleSet(getRuleEngineManager(), this, getName());

            r.createAndUpdate(r);

            // The item rule is learned from the sample collection itself, replacing any item rule
            // set before.
            this.itemRule = getRuleEngineManager().getRuleWithLearning(this, collection);
        }
    }


    @Override
    public void update(Object input) {
        if (input instanceof Collection) {
            Collection<?> collection = (Collection) input;
            // The limit only grows: with maxSize 10, a 12-item input raises it to 12, while a
            // 5-item input leaves it at 10; non-collection input is ignored.
            if (this.maxSize < collection.size()) {
                this.maxSize = collection.size();
            }

        }
    }


    @Override
    public DataFormat getData(FormatFactory formatter) {

        DataFormat ro = super.getData(formatter);

        if (getMaxSize() != DEFAULT_LIMIT) {
            ro.put(MAX_SIZE, getMaxSize());
        }
        if (this.getItemRule() != null) {
            ro.putChildViaFormat(ITEM, this.getItemRule().getData(formatter));
        }
        return ro;
    }
}
