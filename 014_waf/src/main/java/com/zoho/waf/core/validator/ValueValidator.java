package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.KeyValuePairRule;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.type.Value;
import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.wrapper.TimedPatternMatcherFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.ahocorasick.trie.Trie;

/**
 * <p>
 * To validate input value based on value rule. Values can be structured like
 * type definition.
 *
 */
public class ValueValidator extends Validator {
	private static final Logger LOGGER = Logger.getLogger(ValueValidator.class.getName());

	/**
	 * Value rule used to validate the input.
	 */
	protected ValueRule valueRule;

	/**
	 * Input given to validate.
	 */
	protected Object input;

	/**
	 * Parsed input.
	 */
	private StringDefinition value;

	/**
	 * Constructor for value validator by given value rule and input.
	 *
	 * @param rule Value rule to validate the input.
	 * @param input Input to validate.
	 */
	public ValueValidator(ValueRule rule, Object input) {
		super(rule);
		this.valueRule = rule;
		this.input = input;
	}

	/**
	 * Gets value rule.
	 *
	 * @return Value rule.
	 */
	@Override
	public ValueRule getRule() {
		return (ValueRule) super.getRule();
	}

	/**
	 * Gets input.
	 *
	 * @return Input to validate.
	 */
	public Object getInput() {
		return input;
	}

	/**
	 * Parsing the input for specific purpose.
	 *
	 * @throws ParseException If there is issue while parsing the input.
	 */
	protected void parse() throws ParseException {
		if (input instanceof StringDefinition) {
			value = (StringDefinition) input;
		} else if (input instanceof String) {
			value = new Value((String) input);
		}
	}

	/**
	 * Gets the parsed value.
	 *
	 * @return Parsed value.
	 * @throws ParseException If there is issue while parsing.
	 */
	public Object getParsedObject() throws ParseException {
		// Parsed lazily; if the input is neither type, value stays null and parse() runs again on
		// every call.
		if (value == null) {
			parse();
		}
		return value;
	}

	/**
	 * <p>
	 * To validate the input.
	 * </p>
	 *
	 * @throws ValidationException If there is issue while validate.
	 * @throws ParseException If there is issue while parse.
	 */
	@Override
	public void validate() throws ValidationException, ParseException, RuleException {
		boolean isMatched = validateInput();
		// If there is no match and learning mode is enabled, learn from the input
		if (rule.isLearningModeEnabled() && !isMatched) {
			if (this.getParsedObject() != null) {
				((ValueRule) rule).update(this.getParsedObject());
			}
			// In learning mode a failed match is still reported as matched, after the rule has
			// learned from the parsed input, so callers see a match for any input while learning
			// is on.
			result.setMatched(true);
			result.setValidatedObject(this.getParsedObject());
		}
		super.validate();
	}

	/**
	 * <p>
	 * To validate the input.
	 * </p>
	 * <p>
	 * If there is valid match, the result will be valid and its
	 * {@link ValidationResult#isMatched()} will be {@code true}.
	 * Otherwise its {@link ValidationResult#isMatched()} will be {@code false}.
	 * </p>
	 *
	 * @return {@code true} if there is valid match. Otherwise {@code false}.
	 * @throws ValidationException If there is issue while validating.
	 * @throws ParseException If there is issue while parsing.
	 */
	public boolean validateInput() throws ValidationException, ParseException, RuleException {
		// Initialize the result. If there is valid match, will be updated.
		this.result = new ValidationResult(this, false);
		// Check size
		boolean isMatched = validateInputSize();
		if (!isMatched) {
			return false;
		}
		// A logical expression replaces the property and component checks entirely; compare()
		// still runs afterwards.
		LogicalExpression expression = rule.getLogicalExpression();
		if (expression != null) {
			isMatched = checkExpression(expression);
			if (!isMatched) {
				return false;
			}
		} else {
			// Validate properties
			isMatched = validateProperties();
			if (!isMatched) {
				return false;
			}
			// Validate components
			isMatched = validateComponents();
			if (!isMatched) {
				return false;
			}
		}

		// Do compare
		isMatched = compare();
		if (isMatched) {
			if (result.getValidatedObject() == null) {
				// To have the validated object / output.
				result.setValidatedObject(getParsedObject());
			}
			// Since valid match, mark the result as matched.
			result.setMatched(true);
			return true;
		}
		return false;
	}

	/**
	 * To validate the size of the value
	 * @return true if value size is between min and max
	 */
	private boolean validateInputSize() throws ValidationException, ParseException {
		// Input size check is valid for string type definition.
		if (!(getParsedObject() instanceof StringDefinition)) {
			return true;
		}
		StringDefinition stringDef = (StringDefinition) getParsedObject();
		Object inputValue = stringDef.getValue();
		if (inputValue instanceof String) {
			String inputValueAsString = (String) inputValue;
			// -1 disables a bound. With min 3 and max 5, "ab" and "abcdef" fail and "abc" passes;
			// an inner value that is not a String is not checked.
			if ((valueRule.getMinLength() != -1) && (inputValueAsString.length() < valueRule.getMinLength())) {
				return false; // Return as false if value size is lesser than min value
			}
			if (valueRule.getMaxLength() != -1) {
				return inputValueAsString.length() <= valueRule.getMaxLength();
			}
		}
		return true;
	}

	/**
	 * Validate each property in input only if property rule
	 *
	 * @return true if all property input/rule match, otherwise false
	 */
	private boolean validateProperties() throws ValidationException, ParseException, RuleException {
		// Properties check is valid for structured type definition
		if (!(getParsedObject() instanceof TypeDefinition)) {
			return true;
		}
		TypeDefinition input = (TypeDefinition) getParsedObject();
		Map<String, Property> propertyMap = input.getProperties();
		// If there are no properties, return true
		if (propertyMap != null) {
			for (Property property : propertyMap.values()) {
				Rule propertyRule = rule.getPropertyRule(property);
				// If property rule is present validate it using its own check.
				if (propertyRule != null) {
					ValidationResult propertyResult = Validator.validate(propertyRule, input.getProperty(property));
					// The result is recorded before the match check so a failed property still
					// appears in the result; the first failure stops the loop.
					if (propertyResult != null) {
						// Whether it is valid or not, add the result.
						result.addPropertyResult(property, propertyResult);
	
						// If there is error in validation, return false.
						if (!propertyResult.isMatched()) {
							return false;
						}
					}
				} else if (rule.isLearningModeEnabled()) {
					// Learning from property input
					Object propertyObject = input.getProperty(property);
					// Learning applies only to properties that have no rule and a non-null value;
					// the learned rule is used from the next validation on.
					if (propertyObject != null) {
						propertyRule = (ValueRule) rule.getRuleEngineManager().getRuleWithLearning(rule, propertyObject);
						rule.setPropertyRule(property, propertyRule);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Validates the value to be verified for all components
	 * Each separately created validator with respective validation rules created from rule engine is executed for each component
	 * Input component value can be optional.
	 *
	 * @return true if all components is valid.
	 * @throws ValidationException If there is issue while validating.
	 * @throws ParseException If there is issue while parsing.
	 */
	protected boolean validateComponents() throws ValidationException, ParseException, RuleException {
		boolean isMatched = true;
		// Components check is valid for structured type definition
		if (!(getParsedObject() instanceof TypeDefinition)) {
			return true;
		}
		TypeDefinition input = (TypeDefinition) getParsedObject();
		// Validate each component.
		Map<Integer, Component> componentMap = input.getComponents();
		// If there is no components defined, its valid.
		if (componentMap != null) {
			for (Component component : componentMap.values()) {
				ValidationResult componentResult = validateComponent(input, component);
				// A null result means the component has no rule; it is skipped without changing
				// isMatched.
				if (componentResult != null) {
					// Whether its valid or not, add the result.
					result.addComponentResult(component, componentResult);

					// Stop once the outcome is decided by the rule's logical operator.
					isMatched = componentResult.isMatched();
					if (isValidMatch(isMatched)) {
						return isMatched;
					}
				}
			}
		}
		// check custom components if the outcome is not yet decided by the rule logical operator.
		if ((LogicalOperator.AND.equals(rule.getLogicalOperator()) && isMatched) ||
			(LogicalOperator.OR.equals(rule.getLogicalOperator()) && !isMatched)) {
			// Reached only when no component settled the outcome. isMatched starts true, so under
			// OR custom components are checked only when every component with a result failed;
			// with no component results at all, OR returns true without them.
			return validateCustomComponents();
		}
		return isMatched;
	}

	/**
	 * Validate components not defined in type definition.
	 * Custom components rule must be a rule set of key value pair rules.
	 *
	 * @return true if all custom components is valid.
	 * @throws ValidationException If there is issue while validating.
	 * @throws ParseException If there is issue while parsing.
	 */
	protected boolean validateCustomComponents() throws ValidationException, ParseException, RuleException {
		boolean isMatched = true;
		// check custom components of input and rule defined
		if (getRule().getCustomComponentsRule() != null) {
			RuleSet policy = getRule().getCustomComponentsRule();
			if (policy != null) {
				// Casts the constructor input, not the parsed value, so this path requires the
				// input to have been given as a StringDefinition; every rule in the set must be a
				// KeyValuePairRule.
				StringDefinition inputDef = (StringDefinition) input; // input definition must be of type StringDefinition
				for (Rule rule : policy.getRules()) {
					KeyValuePairRule pairRule = (KeyValuePairRule) rule;
					String key = pairRule.getKey();
					Object value = inputDef.getCustomComponent(key);
					ValidationResult customComponentResult = Validator.validate(pairRule.getValueRule(), value);
					if (customComponentResult != null) {
						// Whether its valid or not, add the result.
						result.addCustomComponentResult(key, customComponentResult);

						// Stop once the outcome is decided by the rule's logical operator.
						isMatched = customComponentResult.isMatched();
						if (isValidMatch(isMatched)) {
							return isMatched;
						}
					}
				}
			}
		}
		return isMatched;
	}

	/**
	 * Tells whether one result settles the combined outcome: a failure under AND or a success
	 * under OR. With any other operator this is always false, so every component is visited and
	 * the last result decides.
	 */
	boolean isValidMatch(boolean isMatched) {
		return ((LogicalOperator.AND.equals(rule.getLogicalOperator()) && !isMatched) ||
				(LogicalOperator.OR.equals(rule.getLogicalOperator()) && isMatched));
	}
	
	/**
	 * Returns result of a component.
	 * 
	 * @param component Component to get the validation result.
	 * @return Validation result. If there is no input component value / optional component rule, will return {@code null}.
	 * @throws ValidationException If there is issue while validating.
	 * @throws ParseException If there is issue while parsing.
	 */
	public final ValidationResult validateComponent(Component component) throws ValidationException, ParseException, RuleException {
		// Components check is valid for structured type definition
		if (!(getParsedObject() instanceof TypeDefinition)) {
			return null;
		}
		TypeDefinition inputDef = (TypeDefinition) getParsedObject();
		return validateComponent(inputDef, component);
	}

	private ValidationResult validateComponent(TypeDefinition inputDef, Component component) throws ValidationException, ParseException, RuleException {
		Rule componentRule = getRule().getComponentRule(component);
		// If there is component rule present.
		if (componentRule != null) {
			return validateComponent(inputDef,component, componentRule);
		}

		// If rule not specified, learn the component
		if (rule.isLearningModeEnabled() && component.isAllowedForLearn()) {
			// Learning from input value.
			ParsedObject parsedObject = inputDef.getParsedComponentValue(component);
			// A learned rule is stored for later validations only; this call still returns null,
			// so the caller skips the component this time.
			if (parsedObject.hasValue()) {
				componentRule = rule.getRuleEngineManager().getRuleWithLearning(rule, parsedObject.getValue());
				getRule().setComponentRule(component, componentRule);
			}
		}

		return null;
	}

	private ValidationResult validateComponent(TypeDefinition inputDef, Component component, Rule componentRule) throws ValidationException, ParseException, RuleException {
		// Validate the objects and get the result.
		ParsedObject parsedObject = inputDef.getParsedComponentValue(component);
		Validator validator = componentRule.getRuleEngineManager().getValidatorInstance(componentRule, parsedObject.getValue());
		validator.validate();
		ValidationResult result = validator.getResult();
		if (result.isMatched()) {
			if (validator instanceof ValueValidator) {
				ValueValidator valueValidator = (ValueValidator) validator;
				// Merging parsed value for further processing in each configuration
				if (valueValidator.getParsedObject() != null) {
					parsedObject.merge(valueValidator.getParsedObject());
				}
				inputDef.setParsedComponentValue(component, parsedObject);
			}
			inputDef.setValidatedComponentValue(component, result.getValidatedObject());
		}
		// The local result shadows the field, so nothing is written to this validator's own result
		// here; the caller records it.
		return validator.getResult();
	}

	/**
	 * Validates the input with logical expression
	 * @param expression LogicalExpression to be validated with input
	 * @return true if the expression is satisfied, otherwise false
	 * @throws ValidationException If there is issue while validating.
	 * @throws ParseException If there is issue while parsing.
	 */
	private boolean checkExpression(LogicalExpression expression) throws ValidationException, ParseException, RuleException {
		//if there the given expression has no logical operator
		LogicalOperator logicalOperator = expression.getLogicalOperator();
		if (logicalOperator == null) {
			ValueRule conditionRule = (ValueRule) expression.getCondition();
			Component component = getRule().getComponentByRule(conditionRule);
			Property property = null;
			if (component != null) {
				// A component condition cannot apply to unstructured input, so it counts as
				// satisfied.
				if (!(getParsedObject() instanceof TypeDefinition)) {
					return true;
				}
				ValidationResult componentResult = validateComponent((TypeDefinition) getParsedObject(), component, conditionRule);
				result.addComponentResult(component, componentResult);
				return componentResult.isMatched();
			} else if ((property = getRule().getPropertyByRule(conditionRule)) != null) {
				if (!(getParsedObject() instanceof TypeDefinition)) {
					return true;
				}
				TypeDefinition inputDef = (TypeDefinition) getParsedObject();
				ValidationResult propertyResult = Validator.validate(conditionRule, inputDef.getProperty(property));
				result.addPropertyResult(property, propertyResult);
				return propertyResult.isMatched();
			}
		} else {
			// When the left side settles the outcome, the right side is never evaluated, so its
			// component or property result is never recorded.
			boolean lMatch = checkExpression(expression.getLeftExpr());

			//if it is AND condition and left expression is not matched, then expression is not satisfied
			if (LogicalOperator.AND.equals(logicalOperator) && !lMatch) {
				return lMatch;
			}

			//if it is OR condition and left expression is matched, then expression is satisfied
			if (LogicalOperator.OR.equals(logicalOperator) && lMatch) {
				return lMatch;
			}

			boolean rMatch = checkExpression(expression.getRightExpr());
			switch (logicalOperator) {
				case AND:
					return lMatch && rMatch;
				case OR:
					return lMatch || rMatch;
				default:
					break;
			}
		}
		// Reached when a leaf condition belongs to neither a component nor a property, or the
		// operator is neither AND nor OR; both count as satisfied.
		return true;
	}

	/**
	 * Validate actions and update the result.
	 * 
	 * @throws ValidationException If there is issue while validating the result.
	 */
	@Override
	public void validateAction() throws ValidationException {
		if (rule.getActions() != null) {
			List<Action> actions;
			if (result.isMatched()) {
				actions = rule.getTrueActions();
			} else {
				actions = rule.getFalseActions();
			}
			for (Action action : actions) {
				// Actions run in list order; a GeneralException from one is wrapped and stops the
				// rest.
				try {
					action.doAction(getParsedObject(), rule, result);
				} catch (GeneralException e) {
					throw new ValidationException(ValidatorErrorCode.ERROR_VALIDATION_ACTION).setCause(e);
				}
			}
		}
	}

	/**
	 * Expression evaluation by comparing the input and reference values in value rule with operator.
	 *
	 * @return true if expression is satisfied, otherwise false
	 * @throws ValidationException If there is issue while validating.
	 * @throws ParseException If there is issue while parsing.
	 */
	@SuppressWarnings({"ConstantConditions"})
	protected boolean compare() throws ValidationException, ParseException, RuleException {
		// An input that is neither a String nor a StringDefinition leaves the parsed value null,
		// which only NOT_HAS accepts.
		StringDefinition stringDef = (StringDefinition) getParsedObject();
		if (stringDef == null) {
			if (OPERATOR.NOT_HAS == rule.getOperator()) {
				return true;
			} else {
				return false;
			}
		}
		// Returns error result, when input has any value.
		if (OPERATOR.NOT_HAS == rule.getOperator()) {
			return false;
		}
		boolean isMatched = true;
		// With no operator, any non-null value matches.
		if (rule.getOperator() != null) {
			Object inputValue = stringDef.getValue();
			Object reference = rule.getReference();
			boolean isIgnoreCase = valueRule.isIgnoreCase();
			String refAsString = null;
			if (reference instanceof String) {
				refAsString = (String) reference;
			}
			switch (rule.getOperator()) {
				case EQUAL_TO:
					if (isIgnoreCase) {
						// With ignore case, a reference that is not a String becomes null here and
						// never matches.
						isMatched = inputValue.toString().equalsIgnoreCase(refAsString);
					} else {
						isMatched = inputValue.equals(reference);
					}
					break;
				case NOT_EQUAL:
					if (isIgnoreCase) {
						isMatched = !inputValue.toString().equalsIgnoreCase(refAsString);
					} else {
						isMatched = !inputValue.equals(reference);
					}
					break;
				case CONTAINS:
					if (inputValue instanceof String) {
						String inputAsString = inputValue.toString();						
						// Only the input is lowercased, so an ignore-case match requires the
						// reference itself to be lowercase. Non-String values leave isMatched
						// true.
						if (isIgnoreCase) {
							inputAsString = inputAsString.toLowerCase();
						}
						isMatched = inputAsString.contains(refAsString);
					}
					break;
				case NOT_CONTAINS:
					if (inputValue instanceof String) {
						String inputAsString = inputValue.toString();						
						if (isIgnoreCase) {
							inputAsString = inputAsString.toLowerCase();
						}
						isMatched = !inputAsString.contains(refAsString);
					}
					break;
				case REGEX_MATCH:
					Pattern matchPattern = (Pattern) reference;
					// Any exception raised while building or running the matcher counts as no
					// match and is logged only at FINE.
					try {
						isMatched = TimedPatternMatcherFactory.matcher(matchPattern, inputValue.toString()).matches();
					}
					catch (Exception e) {
						LOGGER.log(Level.FINE, "Exception : ",  e.getMessage());
						isMatched = false;
					}
					break;
				case REGEX_FIND:
					Pattern findPattern = (Pattern) reference;
					try {
						isMatched = TimedPatternMatcherFactory.matcher(findPattern, inputValue.toString()).find();
					}
					catch (Exception e) {
						LOGGER.log(Level.FINE, "Exception : ",  e.getMessage());
						isMatched = false;
					}
					break;
				case RANGE:
					List<Range<?>> ranges = ((ValueRule)rule).getRanges();
					// An empty range list accepts every input; otherwise the first range
					// containing the input decides.
					isMatched = ranges.isEmpty();
					for (Range range: ranges) {
						if (range.contains(getInputForRangeCheck())) {
							isMatched = true;
							break;
						}
					}
					break;
				case IS_EMPTY:
					isMatched = inputValue.toString().isEmpty();
					break;
				case IS_VALID:
				// HAS and IS_VALID both just require a non-empty value.
				case HAS:
					isMatched = !inputValue.toString().isEmpty();
					break;
				case STARTS_WITH:
					// Works on the toString of any value type, unlike ENDS_WITH, which checks only
					// Strings.
					isMatched = inputValue.toString().regionMatches(isIgnoreCase, 0, refAsString, 0, refAsString.length());
					break;
				case ENDS_WITH:
					// If the reference is longer than the input the offset is negative and
					// regionMatches returns false, e.g. input "abc" with reference "xabc" gives
					// offset -1. Non-String values leave isMatched true.
					if (inputValue instanceof String) {
						String inputAsString = inputValue.toString();						
						isMatched = inputAsString.regionMatches(isIgnoreCase, inputAsString.length()-refAsString.length(), refAsString, 0, refAsString.length());
					}
					break;
				case IN:
					isMatched = valueInReference(inputValue, reference, isIgnoreCase);
					break;
				case NOT_IN:
					isMatched = !valueInReference(inputValue, reference, isIgnoreCase);
					break;
				case PARALLEL_MATCH:
					Trie parallelMatchTrie = (Trie) reference;
					// The reference must be a Trie; this matches when any of its keywords occurs
					// anywhere in the input.
					isMatched = parallelMatchTrie.containsMatch(inputValue.toString());
					break;
				default:
					break;
			}
			if (!isMatched) {
				return false;
			}
		}
		return true;
	}

	// input value should be exact match with any one of the value in list
	private boolean valueInReference(Object inputValue, Object reference, boolean isIgnoreCase) throws RuleException {
		String inputAsString = inputValue.toString();	
		if (isIgnoreCase) {
			inputAsString = inputAsString.toLowerCase();
		}
		// Only the LIST format is checked; any other reference format counts as contained, so IN
		// matches and NOT_IN fails.
		if (valueRule.getFormat() == StringDefinition.STRING_REFERENCE_FORMAT.LIST) {
			return valueInReferenceList(reference, inputAsString);
		}
		return true;
	}

	protected boolean valueInReferenceList(Object reference, String inputAsString) throws RuleException {
		// Exact, case-sensitive lookup: with ignore case the input is already lowercased, so list
		// entries must be lowercase to match.
		List<String> reffList = (List<String>) reference;
		return reffList.contains(inputAsString);
	}

	// get parse object if comparable for range operator
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected Comparable getInputForRangeCheck() throws ValidationException, ParseException {
		// Subclasses override this to supply a comparable form of the input; by default the parsed
		// object itself is used.
		return (Comparable) getParsedObject();
	}
}
