/*
 * Learns and stores a numeric reference (short, int, long, float or double) for a value rule, and
 * widens it as new samples arrive. update moves the reference through three shapes. It starts as a
 * single value under EQUAL_TO, then becomes a list under CONTAINS with LIST format. Once that list
 * reaches getLearnedValueListLimit(), it becomes a min-max range string under RANGE, backed by the
 * inherited ranges list. The type field tracks the widest numeric type seen, with a higher TYPE
 * ordinal treated as wider, and addToList and cast promote stored values to it. mergeValueRule
 * folds another learned rule in, choosing per operator pair between calling update and merging
 * ranges directly.
 */
package com.zoho.waf.core.rule;

import com.google.common.base.Splitter;
import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.type.Numeric;
import com.zoho.waf.core.type.OperatorInterface;
import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.util.TypeDiscovery;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.RangeUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This rule is used to perform rule matching for Short, Integer, Long, Float and Double.
 */
public class NumericRule extends ValueRule
{
    private static final Logger LOGGER = Logger.getLogger(NumericRule.class.getName());

    /**
     * Builds the rule from stored rule data through the ValueRule constructor.
     */
    public NumericRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
    {
        super(ruleEngineManager, parent, object);
    }

    /**
     * Normalises the raw value with TypeDiscovery.getTypeObject and matches it with EQUAL_TO,
     * which is where learning starts.
     */
    public NumericRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object value) throws RuleException
    {
        this(ruleEngineManager, parent, name, TypeDiscovery.getTypeObject(value), OPERATOR.EQUAL_TO);
    }

    /**
     * The long and int overloads differ only in which getNumericTypeObject overload converts the
     * primitive.
     */
    public NumericRule(RuleEngineManager ruleEngineManager, Rule parent, String name, long value, OPERATOR operator) throws RuleException
    {
        this(ruleEngineManager, parent, name, TypeDiscovery.getNumericTypeObject(value), operator);
    }

    public NumericRule(RuleEngineManager ruleEngineManager, Rule parent, String name, int value, OPERATOR operator) throws RuleException
    {
        this(ruleEngineManager, parent, name, TypeDiscovery.getNumericTypeObject(value), operator);
    }

    public NumericRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object value, OPERATOR operator) throws RuleException
    {
        super(ruleEngineManager, parent, name, value);

        // The type comes from the value itself; setReference parses reference text with
        // getAssociatedType(), which returns this field.
        this.type = TypeDiscovery.getType(value);
        setOperator(operator);
    }

    /**
     * Converts the reference to numbers of the associated type, using toString() for non-string
     * references. With LIST format the text is split on commas and each piece is parsed, so
     * "1,2,3" with type INT becomes [1, 2, 3]. EQUAL_TO and NOT_EQUAL parse a single value, and
     * every other operator, such as RANGE, is left to ValueRule. A piece that is not a valid
     * number makes the parse methods throw NumberFormatException.
     */
    @Override
    protected void setReference(Object ref, OperatorInterface opr) throws RuleException
    {
        if(getFormat() == StringDefinition.STRING_REFERENCE_FORMAT.LIST)
        {
            String refAsString = (ref instanceof String) ? (String)ref : ref.toString();
            List referenceList = new ArrayList();
            for(String reference : Splitter.on(',').split(refAsString))
            {
                referenceList.add(parse(reference, getAssociatedType()));
            }
            this.reference = referenceList;
        }
        else if (opr == OPERATOR.EQUAL_TO || opr == OPERATOR.NOT_EQUAL)
        {
            this.reference = parse((ref instanceof String) ? (String)ref : ref.toString(), getAssociatedType());
        }
        else
        {
            super.setReference(ref, opr);
        }
    }

    @Override
    public TypeDefinition.TYPE getAssociatedType()
    {
        return type;
    }

    /**
     * Adds one observed value, or a list of values, to what the rule accepts. Only inputs whose
     * type lies from SHORT to DOUBLE by ordinal are learned; any other input is logged and
     * ignored.
     */
    @Override
    public void update(Object input)
    {
        if(input instanceof Numeric)
        {
            input = ((Numeric)input).getValue();
        }
        input = TypeDiscovery.getTypeObject(input);
        // This local shadows the field: it holds the input's type, while getAssociatedType() keeps
        // returning the stored type until addToList widens it.
        TypeDefinition.TYPE type = TypeDiscovery.objectToType(input);
        if(TypeDefinition.TYPE.SHORT.ordinal() <= type.ordinal() && type.ordinal() <= TypeDefinition.TYPE.DOUBLE.ordinal())
        {
            List valueList = null;
            if(reference == null)
            {
                // The first sample becomes the reference as it is, with operator and format
                // unchanged.
                reference = input;
            }
            else
            {
                // With a list reference, same-type or narrower input is appended by addToList to
                // that list in place. A wider input makes addToList return a new promoted list,
                // which is held in valueList.
                if(reference instanceof List)
                {
                    if(input instanceof List)
                    {
                        List inputList = (List) input;
                        for(Object value : inputList)
                        {
                            // Values already present are skipped, and valueList keeps only the
                            // last addToList result for the limit check below.
                            if(!((List)reference).contains(value))
                            {
                                valueList = addToList((List)reference, type, value);
                            }
                        }
                    }
                    else
                    {
                        valueList = addToList((List)reference, type, input);
                    }
                }
                else
                {
                    // Apart from null and EQUAL_TO, only RANGE changes anything here; other
                    // operators leave a scalar reference as it is.
                    if(operator != null && OPERATOR.EQUAL_TO != operator)
                    {
                        if(OPERATOR.RANGE == operator)
                        {
                            // Example: with a first range of 1-10 and input 15, the list [1, 10,
                            // 15] yields the range 1-15. That range is added, passed through
                            // removeOverlappingRange, and the reference string is rebuilt from the
                            // result. Only the first range's limits feed the new range.
                            if(!containsNumber(input, ranges))
                            {
                                valueList = new ArrayList<>();
                                Range range = ranges.get(0);
                                valueList.add(range.getLowerLimit());
                                valueList.add(range.getUpperLimit());
                                valueList = addToList(valueList, type, input);
                                ranges.add(RangeUtil.createRange(getRangefromList(valueList), getAssociatedType()));
                                ranges = removeRangeSubset(ranges);
                                setReference(RangeUtil.convertRangeToString(ranges));
                                resetList(valueList);
                            }
                        }
                    }
                    else
                    {
                        // A scalar under EQUAL_TO or no operator turns into a list: reference 5
                        // and input 7 give [5, 7] with LIST format and CONTAINS. A list input is
                        // appended whole, without the duplicate check or promotion that addToList
                        // performs.
                        valueList = new ArrayList();
                        valueList.add(reference);
                        if(input instanceof List)
                        {
                            valueList.addAll((List)input);
                        }
                        else if(!valueList.contains(input))
                        {
                            valueList = addToList(valueList, type, input);
                        }
                        this.format = StringDefinition.STRING_REFERENCE_FORMAT.LIST.getFormat();
                        this.operator = OPERATOR.CONTAINS;
                        this.reference = valueList;
                    }
                }
            }
            // Once the learned list is long enough, the rule switches to a range. If the limit
            // were 3, the list [5, 7, 9] would become the range "5-9", format would be cleared and
            // the operator would become RANGE. ranges is created here if the rule has none yet.
            if(valueList != null && valueList.size() >= getLearnedValueListLimit())
            {
                String learnedRange = getRangefromList(valueList);
                if(ranges == null)
                {
                    ranges = new ArrayList<>();
                }
                ranges.add(RangeUtil.createRange(learnedRange, getAssociatedType()));
                ranges = removeRangeSubset(ranges);
                this.format = null;
                setReference(RangeUtil.convertRangeToString(ranges));
                setOperator(OPERATOR.RANGE);
                resetList(valueList);
            }
        }
        else
        {
            LOGGER.log(Level.WARNING,"Update input \"{0}\" type is not a numeric type", type);
        }
    }

    /**
     * Folds a rule learned elsewhere into this one, switching on this rule's operator and then on
     * the learned rule's. Most mixed cases go through update, so type promotion and the list limit
     * still apply.
     */
    @Override
    public void mergeValueRule(ValueRule learnedRule)
    {
        List referenceList = castToList(reference);
        List learnedRuleReferenceList = castToList(learnedRule.reference);
        switch (operator)
        {
            case EQUAL_TO:
                switch (learnedRule.operator)
                {
                    case EQUAL_TO:
                        if(! reference.equals(learnedRule.reference))
                        {
                            update(learnedRule.reference);
                        }
                        break;
                    case CONTAINS:
                        update(learnedRuleReferenceList);
                        break;
                    // EQUAL_TO meeting RANGE adopts the learned ranges, then widens them through
                    // update only when the current value lies outside all of them.
                    case RANGE:
                        setOperator(learnedRule.operator);
                        ranges = learnedRule.ranges;
                        if(!containsNumber(reference, learnedRule.getRanges()))
                        {
                            update(reference);
                        }
                        break;
                }
                break;
            case CONTAINS:
                switch (learnedRule.operator)
                {
                    case EQUAL_TO:
                        if(! referenceList.contains(learnedRule.reference))
                        {
                            update(learnedRule.reference);
                        }
                        break;
                    case CONTAINS:
                        if(! referenceList.equals(learnedRuleReferenceList))
                        {
                            update(learnedRuleReferenceList);
                        }
                        break;
                    case RANGE:
                    {
                        // The current list collapses to its min-max range, which is added together
                        // with the learned ranges. Overlaps are then removed and the rule becomes
                        // a RANGE rule.
                        String learnedRange = getRangefromList(referenceList);
                        if(ranges == null)
                        {
                            ranges = new ArrayList<>();
                        }
                        ranges.add(RangeUtil.createRange(learnedRange, getAssociatedType()));
                        ranges.addAll(learnedRule.ranges);
                        ranges = removeRangeSubset(ranges);
                        this.format = null;
                        setReference(RangeUtil.convertRangeToString(ranges));
                        setOperator(OPERATOR.RANGE);
                        resetList(referenceList);
                        break;
                    }
                }
                break;
            case RANGE:
                switch (learnedRule.operator)
                {
                    case EQUAL_TO:
                        if(!containsNumber(learnedRule.reference, getRanges()))
                        {
                            update(learnedRule.reference);
                        }
                        // The reference string is rebuilt from the ranges whether or not update
                        // widened them.
                        setReference(RangeUtil.convertRangeToString(getRanges()));
                        break;
                    case CONTAINS:
                    {
                        String learnedRange = getRangefromList(learnedRuleReferenceList);
                        ranges.add(RangeUtil.createRange(learnedRange, getAssociatedType()));
                        ranges = removeRangeSubset(ranges);
                        setReference(RangeUtil.convertRangeToString(ranges));
                        break;
                    }
                    case RANGE:
                        // Range texts are compared as plain strings after splitting on commas.
                        // With reference "1-5" and learned "1-5,8-9", only "8-9" is appended to
                        // the text and added to ranges.
                        if(! reference.equals(learnedRule.reference))
                        {
                            String[] ruleRanges = ((String)learnedRule.reference).split(",");
                            String referenceAsString = (String)reference;
                            StringBuilder rangeAsString = new StringBuilder(referenceAsString);
                            List<String> existingRanges = Arrays.asList(referenceAsString.split(","));
                            for(String range : ruleRanges)
                            {
                                if(! existingRanges.contains(range))
                                {
                                    rangeAsString.append(',').append(range);
                                    ranges.add(RangeUtil.createRange(range, getAssociatedType()));
                                }
                            }
                            setReference(rangeAsString);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Adds input to valueList while keeping every element of one type. If the input type is wider,
     * the stored values are cast up into a new list, the type field is widened and the input
     * appended: [1, 2] as INT plus 3L gives [1L, 2L, 3L] with type LONG. Same-type input is
     * appended only if absent; narrower input is cast up to the stored type and appended.
     */
    private List addToList(List valueList, TypeDefinition.TYPE inputType, Object input)
    {
        if(getAssociatedType().ordinal() < inputType.ordinal())
        {
            List newTypeList = new ArrayList();
            for(Object value : valueList)
            {
                newTypeList.add(cast(value, getAssociatedType(), inputType));
            }
            this.type = inputType;
            newTypeList.add(input);
            return newTypeList;
        }
        else
        {
            if(getAssociatedType().ordinal() == inputType.ordinal())
            {
                if(!valueList.contains(input))
                {
                    valueList.add(input);
                }
            }
            else
            {
                valueList.add(cast(input, inputType, getAssociatedType()));
            }
            return valueList;
        }
    }

    /**
     * Parses text as the given type; any type outside SHORT to DOUBLE yields null.
     */
    private Object parse(String value, TypeDefinition.TYPE type)
    {
        switch (type)
        {
            case SHORT:
                return Short.parseShort(value);
            case INT:
                return Integer.parseInt(value);
            case LONG:
                return Long.parseLong(value);
            case FLOAT:
                return Float.parseFloat(value);
            case DOUBLE:
                return Double.parseDouble(value);
            default:
                return null;
        }
    }

    /**
     * Widens value from inputType to outputType, for example an Integer 4 to a Double 4.0. When
     * the input type equals the output type, it falls to the plain cast. An output type of SHORT,
     * or any type not listed, returns the value unchanged.
     */
    private Object cast(Object value, TypeDefinition.TYPE inputType, TypeDefinition.TYPE outputType)
    {
        switch (outputType)
        {
            case INT:
                switch (inputType)
                {
                    case SHORT:
                        return ((Short)value).intValue();
                    default:
                        return (Integer)value;
                }
            case LONG:
                switch (inputType)
                {
                    case SHORT:
                        return ((Short)value).longValue();
                    case INT:
                        return ((Integer)value).longValue();
                    default:
                        return (Long)value;
                }
            case FLOAT:
                switch (inputType)
                {
                    case SHORT:
                        return ((Short)value).floatValue();
                    case INT:
                        return ((Integer)value).floatValue();
                    case LONG:
                        return ((Long)value).floatValue();
                    default:
                        return (Float)value;
                }
            case DOUBLE:
                switch (inputType)
                {
                    case SHORT:
                        return ((Short)value).doubleValue();
                    case INT:
                        return ((Integer)value).doubleValue();
                    case LONG:
                        return ((Long)value).doubleValue();
                    case FLOAT:
                        return ((Float)value).doubleValue();
                    default:
                        return (Double)value;
                }
        }
        return value;
    }

    private List<Range<?>> removeRangeSubset(List<Range<?>> rangeList)
    {
        return RangeUtil.removeOverlappingRange(rangeList);
    }

    /**
     * Builds the "min-max" text that RangeUtil.createRange receives, using natural ordering, so
     * [5, 2, 9] gives "2-9". An empty list makes Collections.min throw NoSuchElementException.
     */
    private String getRangefromList(List valueList)
    {
        Object min = Collections.min(valueList);
        Object max = Collections.max(valueList);
        return min + "-" + max;
    }

    /**
     * Returns true as soon as any range contains the number, which must be Comparable with the
     * range bounds.
     */
    private boolean containsNumber(Object number, List<Range<?>> ranges)
    {
        for(Range range : ranges)
        {
            if(range.contains((Comparable) number))
            {
                return true;
            }
        }
        return false;
    }
}
