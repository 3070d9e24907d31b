/*
 * Compares an input against a reference value under an operator, and can also learn that reference
 * from sample inputs. The rule is configured from a DataFormat in initialize or through the
 * builders, and getData writes it back out. The reference field changes form with the operator: a
 * String for plain comparisons, a List of strings for LIST format, an Aho-Corasick Trie for
 * PARALLEL_MATCH, and a compiled Pattern for the regex operators. Learning widens the rule step by
 * step (create, then update and mergeValueRule): one string becomes EQUAL_TO, a second distinct
 * value turns it into an IN list, and a list that reaches the learned limit is replaced by a
 * generated regex. Child rules for components and properties are registered so that merging and
 * equality can pair them by component or property.
 */
package com.zoho.waf.core.rule;

import com.google.common.base.Splitter;
import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.rule.transformer.Transformer;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.OperatorInterface;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.type.ReferenceFormat;
import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.type.def.StringDefinition.STRING_REFERENCE_FORMAT;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.HashCodeUtil;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.RangeUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;
import com.zoho.waf.util.tool.regex.RegexGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.ahocorasick.trie.Trie;
import org.ahocorasick.trie.Trie.TrieBuilder;

/**
 * This class represents the Rule based on operators which are defined on the input constants or a predefined set of allowed
 * values.
 *
 */
public class ValueRule extends Rule {

    /**
     * Used only to report a failed regex generation in update.
     */
    private static final Logger LOGGER = Logger.getLogger(ValueRule.class.getName());

    /**
     * Serves both as the default and as an "unset" marker: updateLength overwrites it with the
     * first learned length, and getData writes MAX_LEN only when the value differs from 100.
     */
    private static final int DEFAULT_MAX_LENGTH = 100;
    /**
     * Number of distinct learned values at which update replaces the value list with a generated
     * regex.
     */
    private static final int DEFAULT_LEARNED_VALUE_LIST_LIMIT = 5;

    private static final String LEARNED_VALUE_LIST_LIMIT = "valuerule.learned.value.list.limit";

    /**
     * -1 means no length has been learned or configured yet; updateLength treats it as unset.
     */
    private int minLength;
    private int maxLength;

    /**
     * Insertion-ordered map from child rule to the component it checks. It is created lazily by
     * addComponentRule, so null means no component rule has been added.
     */
    protected Map<Rule, Component> ruleToComponentMap;
    /**
     * Created together with ruleToComponentMap, so it is null exactly when that map is null.
     */
    private Set<Component> ruleConfiguredComponents;

    protected OPERATOR operator;

    /**
     * Holds a String, a List of strings, a Trie, a Pattern or a TypeDefinition, depending on
     * operator, format and learning stage; setReference and update convert between these forms.
     */
    protected Object reference;
    /**
     * Stored as text and turned into a STRING_REFERENCE_FORMAT by getFormat, which matches it
     * case-insensitively.
     */
    protected String format;

    /**
     * Filled by setRange when the operator is RANGE; one entry per comma-separated range in LIST
     * format.
     */
    protected List<Range<?>> ranges;
    /**
     * The raw range text, kept even when it does not parse.
     */
    private String rangeStr;

    protected TYPE type;

    private Transformer transformer;

    /**
     * -1 means not resolved yet; getLearnedValueListLimit replaces it with the default on first
     * use.
     */
    protected int learnedValueListLimit = -1;

    /**
     * Lazily created like ruleToComponentMap; it maps each property child rule to its property.
     */
    protected Map<Rule, Property> ruleToPropertyMap;

    /**
     * Built from the CUSTOM_COMPONENTS child in initComponentRules and written back as a child by
     * getData.
     */
    protected RuleSet customComponentsRule;

    /**
     * When set, string references are lowercased, list entries are lowercased, patterns are
     * compiled CASE_INSENSITIVE and the Trie ignores case.
     */
    private boolean ignoreCase;

    /**
     * When not null, getData writes this text as REFERENCE instead of the converted object, so a
     * resolved list, a resolved pattern or a Trie is saved as its source text.
     */
    private String unResolvedReference;
    
    /**
     * The constant names are the DataFormat keys read by initialize and written by getData.
     */
    private enum DATA_FIELD_NAME {
        TYPE, OPERATOR, REFERENCE, REFERENCE_FORMAT, TRANSFORMER, MIN_LEN, MAX_LEN, CUSTOM_COMPONENTS, IGNORE_CASE
    }

    /**
     * The delegated constructor stores value as reference, then the operator is set, and
     * setReference converts that stored value for it. Format is still null here, so the LIST
     * branch is skipped; for example, value "a.*" with REGEX_MATCH becomes a compiled Pattern.
     */
    public ValueRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object value, OPERATOR operator)
            throws RuleException {
        this(ruleEngineManager, parent, name, value);
        this.operator = operator;
        setReference(reference, getOperator());
    }

    /**
     * A null object leaves reference null, which update later treats as "no sample yet".
     */
    public ValueRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object object) throws RuleException {
        super(ruleEngineManager, parent, name);
        if (object != null) {
            this.reference = object;
        }
        this.minLength = -1;
        this.maxLength = DEFAULT_MAX_LENGTH;
    }

    /**
     * Passes the data to the Rule constructor and sets no length markers here itself.
     */
    public ValueRule(RuleEngineManager ruleEngineManager, Rule parent, String name, DataFormat data)
            throws RuleException {
        super(ruleEngineManager, parent, name, data);
    }

    public ValueRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException {
        this(ruleEngineManager, parent, null, object);
    }

    /**
     * Used by Builder; it starts with no reference, minLength -1 and maxLength at its default.
     */
    public ValueRule(RuleEngineManager ruleEngineManager) throws RuleException {
        super(ruleEngineManager);
        this.minLength = -1;
        this.maxLength = DEFAULT_MAX_LENGTH;
    }

    /**
     * Does not set the length markers, so minLength and maxLength stay at Java's default of 0
     * until something assigns them.
     */
    public ValueRule(RuleEngineManager ruleEngineManager, Rule parent, String identifier) throws RuleException {
        super(ruleEngineManager, parent, identifier);
    }

    @Override
    protected void initialize(DataFormat data) throws RuleException {
        super.initialize(data);

        // TYPE.valueOf throws IllegalArgumentException if the upper-cased text names no TYPE
        // constant.
        String typeStr = data.getString(DATA_FIELD_NAME.TYPE.name());
        if (typeStr != null) {
            this.type = TYPE.valueOf(StringUtil.toUpperCase(typeStr));
        }

        // Prepare Condition for Rule
        String operator = data.getString(DATA_FIELD_NAME.OPERATOR.name());
        this.operator = OPERATOR.getOperator(operator);

        // Must be read before setReference, which uses ignoreCase to choose lowercasing, a
        // case-insensitive pattern or a case-insensitive Trie.
        this.ignoreCase = WAFCommonUtil.toBoolean(data.get(DATA_FIELD_NAME.IGNORE_CASE.name()));
        
        // PARALLEL_MATCH always uses LIST format whatever REFERENCE_FORMAT says, so setReference
        // goes to setReferenceList and builds a Trie; getData leaves the format out for this
        // operator to match.
        if (this.operator == OPERATOR.PARALLEL_MATCH) {
            this.format = STRING_REFERENCE_FORMAT.LIST.name();
        } else {
            this.format = data.getString(DATA_FIELD_NAME.REFERENCE_FORMAT.name());
        }
        this.reference = data.get(DATA_FIELD_NAME.REFERENCE.name());
        // Runs after format, operator and ignoreCase are set, because each of them steers the
        // conversion.
        setReference(reference, getOperator());

        // Prepare Rule Specific data
        Object minLengthObj = data.get(DATA_FIELD_NAME.MIN_LEN.name());
        if (WAFCommonUtil.isValid(minLengthObj)) {
            // An Integer is unboxed and any other value is cast to String and parsed; a
            // non-numeric string throws NumberFormatException.
            this.minLength = (minLengthObj instanceof Integer) ? (int) minLengthObj
                    : Integer.parseInt((String) minLengthObj);
        } else {
            this.minLength = -1;
        }
        Object maxLengthObj = data.get(DATA_FIELD_NAME.MAX_LEN.name());
        if (WAFCommonUtil.isValid(maxLengthObj)) {
            this.maxLength = (maxLengthObj instanceof Integer) ? (int) maxLengthObj
                    : Integer.parseInt((String) maxLengthObj);
            // An explicit -1 maps to the default, so MAX_LEN "-1" gives 100, the same as leaving
            // it out.
            if (maxLength == -1) {
                this.maxLength = DEFAULT_MAX_LENGTH;
            }
        } else {
            this.maxLength = DEFAULT_MAX_LENGTH;
        }

        // Only the first TRANSFORMER child is used; the manager builds the Transformer from it.
        if (data.getFirstChildAsFormat(DATA_FIELD_NAME.TRANSFORMER.name()) != null) {
            this.transformer = getRuleEngineManager()
                    .getTransformerInstance(data.getFirstChildAsFormat(DATA_FIELD_NAME.TRANSFORMER.name()));
        }

        initComponentRules(data);
    }

    /**
     * Returns null and registers nothing when the property key is absent or not valid. Otherwise
     * it creates a BooleanRule named after this rule and records it under the property.
     */
    protected final BooleanRule getBooleanPropertyRule(Property property, DataFormat data) throws RuleException {
        Object booleanObj = data.get(property.getName());
        if (WAFCommonUtil.isValid(booleanObj)) {
            BooleanRule booleanRule = new BooleanRule(getRuleEngineManager(), this, this.getName(),
                    WAFCommonUtil.toBoolean(booleanObj));
            addPropertyRule(property, booleanRule);
            return booleanRule;
        }
        return null;
    }
    
    /**
     * Inverse of getBooleanPropertyRule: writes the boolean rule's reference under the property's
     * name.
     */
    protected final void putBooleanProperty(Property property, BooleanRule booleanObj, DataFormat data) {
        data.put(property.getName(), booleanObj.getReference());
    }

    /**
     * The manager builds the child from the data under the property's name, using the property's
     * learn flag; a null result is returned without being registered.
     */
    protected final Rule addPropertyRule(Property property, DataFormat object) throws RuleException {
        Rule rule = getRuleEngineManager().getRuleInstance(this, object, property.getName(),
                property.isAllowedForLearn());
        if (rule != null) {
            addPropertyRule(property, rule);
        }
        return rule;
    }

    /**
     * Adds the child to this rule's child rules and also records which property it belongs to;
     * both steps are needed for getPropertyByRule and mergeValueRule to find it.
     */
    protected void addPropertyRule(Property property, Rule rule) {
        if (ruleToPropertyMap == null) {
            ruleToPropertyMap = new LinkedHashMap<>();
        }
        this.addRule(rule);
        ruleToPropertyMap.put(rule, property);
    }

    /**
     * Returns null both when no property rule was ever added and when this rule is not one of
     * them.
     */
    public final Property getPropertyByRule(Rule rule) {
        if (ruleToPropertyMap == null) {
            return null;
        }
        return ruleToPropertyMap.get(rule);
    }

    /**
     * Returns the live map, or null if no property rule was added.
     */
    public Map<Rule, Property> getPropertyRules() {
        return ruleToPropertyMap;
    }

    /**
     * Builds the custom components rule only when a CUSTOM_COMPONENTS child exists. The result is
     * cast to RuleSet, so any other Rule type from the manager throws ClassCastException.
     */
    protected void initComponentRules(DataFormat object) throws RuleException {
        if (object.getFirstChildAsFormat(DATA_FIELD_NAME.CUSTOM_COMPONENTS.name()) != null) {
            Rule rule = getRuleEngineManager().getRuleInstance(this, object,
                    DATA_FIELD_NAME.CUSTOM_COMPONENTS.name(), false);
            if (rule != null) {
                this.customComponentsRule = (RuleSet) rule;
            }
        }
    }

    /**
     * Component counterpart of addPropertyRule(Property, DataFormat): a null rule from the manager
     * is returned unregistered.
     */
    protected final Rule initComponentRule(Component component, DataFormat object) throws RuleException {
        Rule rule = getRuleEngineManager().getRuleInstance(this, object, component.getName(),
                component.isAllowedForLearn());
        if (rule != null) {
            addComponentRule(component, rule);
        }
        return rule;
    }
    
    /**
     * Returns null when the component key is absent or not valid; otherwise registers a new
     * BooleanRule for the component.
     */
    protected final BooleanRule getBooleanComponentRule(Component component, DataFormat data) throws RuleException {
        Object booleanObj = data.get(component.getName());
        if (WAFCommonUtil.isValid(booleanObj)) {
            BooleanRule booleanRule = new BooleanRule(getRuleEngineManager(), this, this.getName(),
                    WAFCommonUtil.toBoolean(booleanObj));
            addComponentRule(component, booleanRule);
            return booleanRule;
        }
        return null;
    }

    /**
     * Inverse of getBooleanComponentRule: writes the rule's reference under the component's name.
     */
    protected final void putBooleanComponent(Component component, BooleanRule booleanObj, DataFormat data) {
        data.put(component.getName(), booleanObj.getReference());
    }

    /**
     * Both collections are created together on first use, which keeps their nullness in step.
     */
    protected void addComponentRule(Component component, Rule rule) {
        if (ruleToComponentMap == null) {
            ruleToComponentMap = new LinkedHashMap<>();
            ruleConfiguredComponents = new HashSet<>();
        }
        this.addRule(rule);
        ruleToComponentMap.put(rule, component);
        ruleConfiguredComponents.add(component);
    }

    public final Component getComponentByRule(Rule rule) {
        if (ruleToComponentMap == null) {
            return null;
        }
        return ruleToComponentMap.get(rule);
    }

    public Map<Rule, Component> getComponentRules() {
        return ruleToComponentMap;
    }

    public Set<Component> getRuleConfiguredComponents() {
        return ruleConfiguredComponents;
    }

    /**
     * The base does nothing, so create and mergeValueRule drop learned component rules unless a
     * subclass overrides this.
     */
    public void setComponentRule(Component component, Rule rule) {
        // No-op by default; subclasses may override.
    }

    /**
     * Returning null makes mergeValueRule always go to setComponentRule and makes equals skip
     * component comparison in the base class.
     */
    public Rule getComponentRule(Component component) {
        // No-op by default; subclasses may override.
        return null;
    }

    /**
     * Branch order matters. LIST format wins first and splits the string form. Otherwise the regex
     * operators compile a Pattern, and every other operator keeps a string. RANGE is handled
     * separately afterwards, whatever branch ran.
     */
    @SuppressWarnings("unchecked")
    protected void setReference(Object ref, OperatorInterface opr) throws RuleException {
        if (ref != null) {
            if (getFormat() == STRING_REFERENCE_FORMAT.LIST) {
                String refAsString = (ref instanceof String) ? (String) ref : ref.toString();
                setReferenceList(opr, refAsString);
            } else if (OPERATOR.REGEX_MATCH == opr || OPERATOR.REGEX_FIND == opr) {
                // The manager may resolve the text to a stored Pattern; in that case the pattern's
                // source text (Pattern.toString) is kept for getData.
                Pattern pattern = getRuleEngineManager().getRegex(ref.toString());
                if (pattern != null) {
                    this.reference = pattern;
                    this.unResolvedReference = this.reference.toString();
                } else {
                    this.reference = ref;
                }
                // Reads the field, which was just assigned above, and recompiles an existing
                // Pattern from its source with CASE_INSENSITIVE, or compiles a plain string.
                if (ignoreCase) {
                    this.reference = (reference instanceof Pattern) ? Pattern.compile(((Pattern) reference).pattern(), Pattern.CASE_INSENSITIVE) : Pattern.compile((String) reference, Pattern.CASE_INSENSITIVE);
                } else {
					this.reference = (reference instanceof Pattern) ? (Pattern) reference : Pattern.compile((String) reference);
				}
            } else {
            	// Lowercases the stored field rather than ref; otherwise ref is converted to its
            	// string form.
            	if (isIgnoreCase()) {
					this.reference = ((String) reference).toLowerCase();
				} else {
					this.reference = (ref instanceof String) ? (String) ref : ref.toString();
				}
            }
        }
        // ref is cast to String here, and the RANGE value is parsed into ranges as well as being
        // stored as reference.
        if (opr != null && (opr == OPERATOR.RANGE)) {
            String value = (String) ref;
            setRange(value);
        }

    }

    /**
     * The manager may resolve the text to a stored list, which also records the text for getData.
     * Otherwise the text is split on commas, e.g. "GET,POST" gives ["GET","POST"]; Guava keeps
     * empty pieces and spaces, so "a, b" gives "a" and " b".
     */
    protected void setReferenceList(OperatorInterface opr, String refAsString) {
        List<String> referenceList = getRuleEngineManager().getList(refAsString);
        if (referenceList == null) {
            // Copied into an ArrayList because splitToList returns an unmodifiable list and update
            // later appends to the reference list.
            referenceList = new ArrayList<>(Splitter.on(',').splitToList(refAsString));
        } else {
            this.unResolvedReference = refAsString;
        }
        if (opr == OPERATOR.PARALLEL_MATCH) {
            this.unResolvedReference = refAsString;
            // Whole-word matching means a keyword such as "admin" is not reported inside
            // "administrator".
            TrieBuilder trieBuilder = Trie.builder().onlyWholeWords();
            if (ignoreCase) {
               trieBuilder.ignoreCase();
            }
            this.reference = trieBuilder.addKeywords(referenceList).build();
        } else {
            // Builds a new lowercased list so that a list returned by the manager is left
            // unchanged.
            if (ignoreCase) {
                List<String> igReferenceList = new ArrayList<>(referenceList.size());
                for (String reference : referenceList) {
                    igReferenceList.add(reference.toLowerCase());
                }
                referenceList = igReferenceList;
            }
            this.reference = referenceList;
        }
    }

    /**
     * In LIST format, "1-5,10-20" becomes two ranges; otherwise the whole string is one range.
     * Each piece is parsed by RangeUtil for getAssociatedType(). An invalid string updates only
     * rangeStr and leaves ranges as it was.
     */
    public void setRange(String range) {
        this.rangeStr = range;
        if (WAFCommonUtil.isValid(range)) {
            String[] rangeVal;
            if (getFormat() == STRING_REFERENCE_FORMAT.LIST) {
                rangeVal = range.split(",");
            } else {
                rangeVal = new String[] { range };
            }
            this.ranges = new ArrayList<>();
            for (int i = 0; i < rangeVal.length; i++) {
                this.ranges.add(RangeUtil.createRange(rangeVal[i], getAssociatedType()));
            }
        }
    }

    public String getRangeStr() {
        return this.rangeStr;
    }

    public List<Range<?>> getRanges() {
        return this.ranges;
    }

    public Transformer getTransformer() {
        return this.transformer;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    @Override
    public Object getReference() {
        return reference;
    }

    /**
     * Returns the constant whose getFormat text matches format ignoring case, or null when format
     * is null or matches none.
     */
    public ReferenceFormat getFormat() {
        for (STRING_REFERENCE_FORMAT referenceFormat : STRING_REFERENCE_FORMAT.values()) {
            if (referenceFormat.getFormat().equalsIgnoreCase(format)) {
                return referenceFormat;
            }
        }
        return null;
    }

    @Override
    public OPERATOR getOperator() {
        return operator;
    }

    void setOperator(OPERATOR operator) {
        this.operator = operator;
    }

    /**
     * Same object as getReference, in whatever form it currently has.
     */
    public Object getValue() {
        return reference;
    }

    /**
     * Subclasses override this. setRange, update's regex switch and getData all depend on it.
     */
    public TYPE getAssociatedType() {
        return TYPE.STRING;
    }

    @Override
    public void setPropertyRule(Property property, Rule rule) {
        addPropertyRule(property, rule);
    }

    @Override
    public Rule getPropertyRule(Property property) {
        return super.getPropertyRule(property);
    }

    /**
     * Resolved lazily, so the value is 5 unless a subclass has set the field.
     */
    public int getLearnedValueListLimit() {
        if (learnedValueListLimit == -1) {
            learnedValueListLimit = DEFAULT_LEARNED_VALUE_LIST_LIMIT;
        }
        return learnedValueListLimit;
    }

    @Override
    public void create() throws RuleException {
        if (getReference() instanceof TypeDefinition) {
            TypeDefinition inputDef = (TypeDefinition) getReference();
            for (Property property : inputDef.getProperties().values()) {
                if (property.isAllowedForLearn()) {
                    Object propertyObject = inputDef.getProperty(property);
                    if (propertyObject != null) {
                        ValueRule propertyRule = (ValueRule) getRuleEngineManager()
                                .getRuleWithLearning(this, propertyObject);
                        setPropertyRule(property, propertyRule);
                    }
                }
            }
            for (Component component : inputDef.getComponents().values()) {
                if (component.isAllowedForLearn()) {
                    ParsedObject parsedComponentObj = inputDef.getParsedComponentValue(component);
                    if (parsedComponentObj.hasValue()) {
                        ValueRule componentRule = (ValueRule) getRuleEngineManager()
                                .getRuleWithLearning(this, parsedComponentObj.getValue());
                        // With the base setComponentRule this learned rule is discarded.
                        setComponentRule(component, componentRule);
                    }
                }
            }
        } else if (getReference() instanceof String) {
            this.operator = OPERATOR.EQUAL_TO;
            String referenceAsString = (String) getReference();
            minLength = referenceAsString.length();
            maxLength = referenceAsString.length();
        }
    }

    @Override
    public void update(Object input) {
        if (input instanceof StringDefinition) {
            input = ((StringDefinition) input).getValue();
        }
        List<String> valueList = null;
        // The first sample is stored as it is and its length seeds minLength and maxLength; input
        // must be a String here.
        if (reference == null) {
            reference = input;
            updateLength((String) input);
        } else if (reference instanceof String) {
            // Only an EQUAL_TO or unset operator is widened into a list; other operators with a
            // String reference are left unchanged.
            if (operator == null || OPERATOR.EQUAL_TO == getOperator()) {
                valueList = new ArrayList<>();
                if (input instanceof List) {
                    valueList.addAll((List<String>) input);
                } else {
                    String valueAsString = input.toString();
                    addToValueList(valueList, valueAsString);
                }
                this.format = STRING_REFERENCE_FORMAT.LIST.getFormat();
                operator = OPERATOR.IN;
                // The previous single value is appended after the new ones, so it ends up last.
                if (!valueList.contains(reference)) {
                    valueList.add((String) reference);
                }
                reference = valueList;
            }
        } else if (reference instanceof List) {
            // Appends only values not already present, so the list stays free of duplicates and
            // each added value updates the lengths.
            valueList = (List<String>) reference;
            if (input instanceof List) {
                List<String> values = (List<String>) input;
                for (String value : values) {
                    if (!valueList.contains(value)) {
                        addToValueList(valueList, value);
                    }
                }
            } else if (!valueList.contains(input.toString())) {
                addToValueList(valueList, input.toString());
            }
        } else if (operator == OPERATOR.REGEX_MATCH && input instanceof String) {
            String valueAsString = input.toString();
            updateLength(valueAsString);
            RegexGenerator generator = new RegexGenerator(Arrays.asList(new String[] { valueAsString }),
                    (Pattern) getReference());
            reference = Pattern.compile(generator.getRegex());
        }
        // Only the String and List branches set valueList, so only list-based rules of STRING type
        // switch to a regex, once the list size is at least the limit.
        if (valueList != null && valueList.size() >= getLearnedValueListLimit()
                && getAssociatedType() == TYPE.STRING) {
            try {
                RegexGenerator generator = null;
                if (getOperator() != null && getOperator() == OPERATOR.REGEX_MATCH) {
                    generator = new RegexGenerator(valueList, (Pattern) getReference());
                } else {
                    generator = new RegexGenerator(valueList);
                }
                String generatedRegex = generator.getRegex();
                // Uses the one-argument setReference, which stores the Pattern without the
                // operator-based conversion.
                setReference(Pattern.compile(generatedRegex));
                this.format = STRING_REFERENCE_FORMAT.REGEX.getFormat();
                setOperator(OPERATOR.REGEX_MATCH);
                // The reference no longer points to this list, so clearing it empties the old list
                // object in place.
                resetList(valueList);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,
                        "Regex generation for value rule failed with exception: {0}, Rule Name : {1} , value : {2} ",
                        new Object[] { e.getMessage(), getName(), valueList });
            }
        }
    }

    /**
     * Keeps minLength and maxLength in step with every value added to the list.
     */
    private void addToValueList(List<String> valueList, String valueAsString) {
        updateLength(valueAsString);
        valueList.add(valueAsString);
    }

    /**
     * Both bounds treat their markers (-1 and 100) as unset. Example from a fresh rule: "ab" gives
     * min 2 and max 2; then "abcd" leaves min at 2 and raises max to 4.
     */
    private void updateLength(String valueAsString) {
        int length = valueAsString.length();
        if (minLength == -1) {
            minLength = length;
        } else if (length < minLength) {
            minLength = length;
        }
        if (maxLength == DEFAULT_MAX_LENGTH) {
            maxLength = length;
        } else if (length > maxLength) {
            maxLength = length;
        }
    }

    /**
     * Creates a fresh rule of the first rule's type through the manager, then folds every learned
     * rule into it in list order. An empty list throws IndexOutOfBoundsException at get(0).
     */
    public static ValueRule mergeLearnedValueRules(List<ValueRule> learnedRules) throws RuleException {
        ValueRule mergedRule  = (ValueRule) learnedRules.get(0).getRuleEngineManager().getRuleInstance(null, learnedRules.get(0).type, null);
        for(ValueRule learnedRule :  learnedRules) {
            mergedRule.mergeValueRule(learnedRule);
        }
        return mergedRule;
    }

    /**
     * Merges component rules (learnable ones only), then property rules, then the reference. A
     * matching stored child is merged recursively, and an unmatched one is attached as it is.
     */
    public void mergeValueRule(ValueRule learnedRule) {

        // COMPONENT MERGE:
        if (learnedRule.getComponentRules() != null) {
            for (Entry<Rule, Component> entry : learnedRule.getComponentRules().entrySet()) {
                Component component = entry.getValue();
                if (component.isAllowedForLearn()) {
                    ValueRule learnedComponentRule = (ValueRule) entry.getKey();
                    ValueRule storedRule = (ValueRule) getComponentRule(component);
                    if (storedRule != null) {
                        storedRule.mergeValueRule(learnedComponentRule);
                    } else {
                        setComponentRule(component, learnedComponentRule);
                    }
                }
            }
        }

        // PROPERTIES MERGE:
        if (learnedRule.getPropertyRules() != null) {
            for (Entry<Rule, Property> propertyRule : learnedRule.getPropertyRules().entrySet()) {
                ValueRule learnedPropertyRule = (ValueRule) propertyRule.getKey();
                ValueRule storedPropertyRule = (ValueRule) getPropertyRule(propertyRule.getValue());
                if (storedPropertyRule != null) {
                    storedPropertyRule.mergeValueRule(learnedPropertyRule);
                } else {
                    setPropertyRule(propertyRule.getValue(), learnedPropertyRule);
                }
            }
        }


        // REFERENCE MERGE:
        if (learnedRule.reference != null) { 
            // Each cast yields null unless the reference has that type, so each case below reads
            // only the form its operator implies.
            OPERATOR learnedRuleOperator = learnedRule.operator;
            String referenceAsString = castToString(this.reference);
            String learnedRuleReferenceAsString = castToString(learnedRule.reference);
            Pattern referencePattern = castToPattern(this.reference);
            Pattern learnedRuleReferencePattern = castToPattern(learnedRule.reference);
            List<String> referenceList = castToList(this.reference);
            List<String> learnedRuleReferenceList = castToList(learnedRule.reference);
            // Switches on this rule's operator, so a null operator throws NullPointerException;
            // any operator pair not listed leaves the reference unchanged.
            switch (operator) {
                case EQUAL_TO:
                    switch (learnedRuleOperator) {
                        case EQUAL_TO:
                            // Two different exact values become an IN list through update, e.g.
                            // "a" merged with "b" gives ["b","a"].
                            if (!referenceAsString.equals(learnedRuleReferenceAsString)) {
                                this.update(learnedRuleReferenceAsString); 
                            }
                            break;
                        case IN:
                            this.update(learnedRuleReferenceList); 
                            break;
                        case REGEX_MATCH:
                            // If the learned pattern does not cover this value, a new pattern
                            // covering both is generated. Otherwise the learned pattern is adopted
                            // as it is.
                            if (!learnedRuleReferencePattern.matcher(referenceAsString).matches()) {
                                this.updateRegex(Arrays.asList(new String[]{referenceAsString}), learnedRuleReferencePattern);
                            } else {
                                this.reference = learnedRuleReferencePattern;
                                setOperator(OPERATOR.REGEX_MATCH);
                                this.format = STRING_REFERENCE_FORMAT.REGEX.getFormat();
                            }
                            break;
                    }
                    break;
                case IN:
                    switch (learnedRuleOperator) {
                        case EQUAL_TO:
                            // Adds the learned value only if the list lacks it.
                            if (!referenceList.contains(learnedRuleReferenceAsString)) {
                                this.update(learnedRuleReferenceAsString); 
                            }
                            break;
                        case IN:
                            // List equality depends on order, but update skips duplicates, so only
                            // new values are added.
                            if (!referenceList.equals(learnedRuleReferenceList)) {
                                this.update(learnedRuleReferenceList);
                            }
                            break;
                        case REGEX_MATCH:
                            // Folds this rule's values into the learned pattern and switches this
                            // rule to REGEX_MATCH.
                            this.updateRegex(referenceList, learnedRuleReferencePattern);
                            break;
                    }
                    break;
                case REGEX_MATCH:
                    switch (learnedRuleOperator) {
                        case EQUAL_TO:
                            // A learned value already matched by this pattern needs no change.
                            if (!referencePattern.matcher(learnedRuleReferenceAsString).matches()) {
                                this.updateRegex(Arrays.asList(new String[]{learnedRuleReferenceAsString}), referencePattern);
                            }
                            break;
                        case IN:
                            this.updateRegex(learnedRuleReferenceList, referencePattern);
                            break;
                        case REGEX_MATCH:
                            // Patterns with identical source text are kept; otherwise both sources
                            // are combined by getRegexForPatterns into one pattern.
                            if (!referencePattern.pattern().equals(learnedRuleReferencePattern.pattern())) { // check for same pattern
                                String[] patterns = { referencePattern.pattern(), learnedRuleReferencePattern.pattern() };
                                RegexGenerator regexGenerator = new RegexGenerator(patterns); 
                                this.reference = Pattern.compile(regexGenerator.getRegexForPatterns());
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Returns null for any non-Pattern, including null.
     */
    private Pattern castToPattern (Object reference) {
        if (reference instanceof Pattern) {
            return (Pattern) reference;
        } else {
            return null;
        }
    }

    /**
     * Returns null for any non-String.
     */
    private String castToString (Object reference) {
        if (reference instanceof String) {
            return reference.toString();
        } else {
            return null;
        }
    }

    /**
     * Returns null for any non-List; the caller's cast to List<String> is unchecked.
     */
    protected List castToList (Object reference) {
        if (reference instanceof List) {
            return (List) reference;
        } else {
            return null;
        }
    }

    /**
     * Generates one regex from the input values and the seed pattern, and leaves the rule in
     * REGEX_MATCH with REGEX format.
     */
    private void updateRegex(List<String> input, Pattern pattern) {
        RegexGenerator regexGenerator = new RegexGenerator(input, pattern);
        this.reference = Pattern.compile(regexGenerator.getRegex()); 
        setOperator(OPERATOR.REGEX_MATCH);
        this.format = STRING_REFERENCE_FORMAT.REGEX.getFormat();
    }

    /**
     * Clears the given list in place; a null or empty list is left alone.
     */
    public void resetList(List<String> list) {
        if (list != null && list.size() > 0) {
            list.clear();
        }
    }

    /**
     * Stores the object as it is, without the operator, format and case handling of the
     * two-argument overload.
     */
    protected void setReference(Object referenceObj) {
        this.reference = referenceObj;
    }

    public boolean isPatternRule() {
        return getOperator() == OPERATOR.REGEX_MATCH;
    }

    public boolean isSimpleRule() {
        return getOperator() == OPERATOR.EQUAL_TO;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    /**
     * Mirror of initialize. For REFERENCE, the saved source text takes priority; next a non-IP
     * LIST reference is joined with commas, e.g. ["a","b"] gives "a,b"; otherwise the raw value is
     * written unless it is a TypeDefinition.
     */
    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = super.getData(formatter);
        data.put(DATA_FIELD_NAME.TYPE.name(), getAssociatedType().name());
        if (getMinLength() != -1) {
            data.put(DATA_FIELD_NAME.MIN_LEN.name(), getMinLength());
        }
        if (getMaxLength() != DEFAULT_MAX_LENGTH) {
            data.put(DATA_FIELD_NAME.MAX_LEN.name(), getMaxLength());
        }
        if (transformer != null) {
            data.putChildViaFormat(DATA_FIELD_NAME.TRANSFORMER.name(), transformer.getData(formatter));
        }
        if (this.reference != null) {
            if (unResolvedReference != null) {
                data.put(DATA_FIELD_NAME.REFERENCE.name(), this.unResolvedReference);
            } else if ((TYPE.IP != getAssociatedType() && getFormat() == STRING_REFERENCE_FORMAT.LIST)) {
                data.put(DATA_FIELD_NAME.REFERENCE.name(),
                        StringUtil.joinToString(",", (List<String>) this.reference));
            } else if(!(this.reference instanceof TypeDefinition)) {
                data.put(DATA_FIELD_NAME.REFERENCE.name(), this.reference);
            }
        }
        // Format is left out for PARALLEL_MATCH because initialize forces LIST for that operator
        // anyway.
        if (format != null && operator != OPERATOR.PARALLEL_MATCH) {
            data.put(DATA_FIELD_NAME.REFERENCE_FORMAT.name(), format);
        }
        if (operator != null) {
            data.put(DATA_FIELD_NAME.OPERATOR.name(), operator.name());
        }
        if(customComponentsRule != null) {
            data.putChildViaFormat(DATA_FIELD_NAME.CUSTOM_COMPONENTS.name(), customComponentsRule.getData(formatter));
        }
        // Only a true value is written; initialize treats a missing key as false.
        if (ignoreCase) {
            data.put(DATA_FIELD_NAME.IGNORE_CASE.name(), ignoreCase);
        }
        return data;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ValueRule other = (ValueRule) obj;
        if (getAssociatedType() != other.getAssociatedType()) {
            return false;
        }

        if (format == null) {
            if (other.format != null) {
                return false;
            }
        } else if (getFormat() != other.getFormat()) {
            return false;
        }
        if (minLength == -1) {
            if (other.minLength != -1) {
                return false;
            }
        } else if (minLength != other.minLength) {
            return false;
        }

        if (maxLength == -1) {
            if (other.maxLength != -1) {
                return false;
            }
        } else if (maxLength != other.maxLength) {
            return false;
        }

        if (operator != other.operator) {
            return false;
        }

        if (operator != null) {
            if (reference == null) {
                if (other.reference != null) {
                    return false;
                }
            } else {
                // References are compared by their toString forms, so ["a","b"] and ["b","a"]
                // differ, and a Pattern compares by its source text.
                if (other.reference == null || !reference.toString().equals(other.reference.toString())) {
                    return false;
                }
                if (other.reference instanceof Pattern && reference instanceof Pattern) {
                    String actualPattern = ((Pattern) other.reference).pattern();
                    String expectedPattern = ((Pattern) this.reference).pattern();
                    if(!actualPattern.equals(expectedPattern)) {
                        return false;
                    }
                }
            }
        }
        // Relies on getComponentRule, which returns null in the base class, so component rules are
        // compared only when a subclass provides them.
        if (this.getComponentRules() != null) {
            for (Entry<Rule, Component> entry : this.getComponentRules().entrySet()) {
                Rule thisComponentRule = this.getComponentRule(entry.getValue());
                if (thisComponentRule != null) {
                    if (!thisComponentRule.equals(other.getComponentRule(entry.getValue()))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return HashCodeUtil.hash(new int[] { super.hashCode(), HashCodeUtil.hashCode(format), HashCodeUtil.hashCode(maxLength),
                HashCodeUtil.hashCode(minLength), HashCodeUtil.hashCode(operator), HashCodeUtil.hashCode(ranges),
                HashCodeUtil.hashCode(reference), HashCodeUtil.hashCode(type),
                HashCodeUtil.hashCode(ruleToComponentMap) });
    }

    public RuleSet getCustomComponentsRule() {
        return customComponentsRule;
    }

    /**
     * Fluent builder typed on itself so that subclass builders keep their own type through chained
     * calls. It changes one rule instance directly, and build returns that same instance.
     */
    protected abstract static class AbstractBuilder<R extends ValueRule, B extends AbstractBuilder<R, B>>
            implements RuleBuilder<R, B> {

        protected R rule;

        protected AbstractBuilder(R rule) throws RuleException {
            this.rule = rule;
        }

        public B operator(OPERATOR operator) throws RuleException {
            return operator(operator, null);
        }

        public B operator(OPERATOR operator, Object reference) throws RuleException {
            return operator(operator, reference, null);
        }

        /**
         * The operator is set before setReference because the conversion branches on it. The
         * format is assigned afterwards, so the reference is converted under the format the rule
         * already had.
         */
        public B operator(OPERATOR operator, Object reference, STRING_REFERENCE_FORMAT format) throws RuleException {
            rule.setOperator(operator);
            rule.setReference(reference, operator);
            if (format != null) {
                rule.format = format.name();
            }
            return self();
        }

        /**
         * Creates the three action lists together on the first action, before addAction uses them.
         */
        public B action(Action action) {
            if (rule.actions == null) {
                rule.actions = new ArrayList<>();
                rule.trueActions = new ArrayList<Action>();
                rule.falseActions = new ArrayList<Action>();
            }
            rule.addAction(action);
            return self();
        }

        protected void addComponentRule(Component component, Rule componentRule) {
            rule.addComponentRule(component, componentRule);
        }

        protected void addPropertyRule(Property property, Rule propertyRule) {
            rule.addPropertyRule(property, propertyRule);
        }

        /**
         * Unlike the data-driven version, this always creates and registers the BooleanRule.
         */
        protected BooleanRule getBooleanPropertyRule(Property property, boolean booleanValue) throws RuleException {
            BooleanRule booleanRule = new BooleanRule(rule.getRuleEngineManager(), rule, rule.getName(), booleanValue);
            addPropertyRule(property, booleanRule);
            return booleanRule;
        }

        @Override
        public R build() {
            return rule;
        }

        @SuppressWarnings("unchecked")
        protected B self() {
            return (B) this;
        }

    }

    /**
     * Builds a plain ValueRule that starts with no reference, minLength -1 and maxLength at its
     * default.
     */
    public static final class Builder extends AbstractBuilder<ValueRule, Builder> {

        public Builder(RuleEngineManager ruleEngineManager) throws RuleException {
            super(new ValueRule(ruleEngineManager));
        }

    }

}
