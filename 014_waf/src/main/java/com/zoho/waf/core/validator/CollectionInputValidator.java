package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.CollectionInputRule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.error.GeneralException;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Validator class for Collection Input
 */
public class CollectionInputValidator extends Validator {
	
	protected Object input = null;
	private Collection<?> collectionObject;
	private CollectionInputRule collectionInputRule;
	/**
	 * A size of -1 means the size has not been computed yet.
	 */
	private int size = -1;
	
	/**
	 * @param rule Collection Input Rule
	 * @param input input
	 */
	public CollectionInputValidator(CollectionInputRule rule, Object input) {
		super(rule);
		this.collectionInputRule = rule;
		this.input = input;
	}
	
	/**
	 * get collection size 
	 * @return int Collection Size
	 * @throws ParseException
	 */
	public final int getCollectionSize() throws ParseException {
		// The size is computed once, through the overridable computeCollectionSize.
		if(this.size == -1) {
			this.size = computeCollectionSize();
		}
		return this.size;
	}
	
	/** 
	 * compute the size of the collection object
	 * @return int Collection size
	 * @throws ParseException
	 */
	protected int computeCollectionSize() throws ParseException {
		return getCollectionObject().size();
	}
	
	/**
	 * parse and get collection object
	 * @throws ParseException
	 */
	private void parse() throws ParseException {
		// Checks run in order: Collection, object array, then the rule's transformer. Primitive
		// arrays are not Object[], so they fall through to the transformer. With no transformer,
		// the collection stays null and validation fails.
		if (this.input instanceof Collection) {
			this.collectionObject = (Collection<?>)this.input;
		}else if(this.input instanceof Object[]) {
			this.collectionObject = Arrays.asList((Object[])this.input); //will work only for non primitive arrays
		}else if(this.collectionInputRule.getTransformer() != null){
			this.collectionObject = (List)this.collectionInputRule.getTransformer().transform(this.input);
		}
		
	}
	
	/**
	 * Get parsed object
	 */
	protected Object getParsedObject() throws ParseException{
		return getCollectionObject();
	}
	
	/**
	 * get collection object
	 * @return Collection<?>
	 * @throws ParseException
	 */
	public Collection<?> getCollectionObject() throws ParseException{
		// parse runs again on each call for as long as it leaves the collection null.
		if(this.collectionObject == null)
			parse();
		return this.collectionObject;
	}
	
	/**
	 * Validate the Collection Properties; if the properties are matched then proceed to validate the collection object
	 */
	@Override
	public void validate() throws ValidationException, ParseException, RuleException {
		// The result starts unmatched, and super.validate runs whether or not the input matched.
		this.result = new ValidationResult(this.collectionInputRule, false);
		boolean isMatched = validateInput();
		if(isMatched) {
			// A validated object that is already set is kept.
			if(this.result.getValidatedObject() == null) {
				this.result.setValidatedObject(getParsedObject());
			}
			this.result.setMatched(true);
		}
		super.validate();
	}
	
	/**
	 * Validate the input and the collection object if collection properties are matched.
	 * @return boolean : true if validated successfully else return false
	 * @throws ValidationException
	 * @throws ParseException
	 * @throws RuleException
	 */
	private boolean validateInput() throws ValidationException, ParseException, RuleException {
		// A null collection fails before the size is computed.
		if(getParsedObject() == null) {
			return false;
		}
		// Items are checked only after the size check passes.
		boolean isMatched = validateProperties();
		if(!isMatched) {
			return false;
		}
		//Iterate Collection
		if(this.collectionInputRule.getItemRule() != null)  {
			return iterateCollection();
		}
		return true;
	}
	
	/**
	 * Iterate the Collection Object and validate
	 * @return boolean : true if validated successfully else return false
	 * @throws ValidationException
	 * @throws ParseException
	 * @throws RuleException
	 */
	protected boolean iterateCollection() throws ValidationException, ParseException, RuleException {
		// With AND, the loop stops at the first failing item; with OR, it stops at the first
		// matching item. Otherwise the last item's outcome is returned. For example, OR over
		// [false, false] returns false, and an empty collection returns false.
		boolean isMatched=false;
		for(Object object : getCollectionObject()) {
			isMatched  = validateObject(object);
			if(isValidMatch(isMatched)) {
				return isMatched;
			}
		}
		return isMatched;
	}
	
	/**
	 * Validate the collection Properties
	 * @return boolean : true if validated successfully else return false
	 * @throws ValidationException
	 * @throws ParseException
	 */
	private boolean validateProperties() throws ValidationException, ParseException {
		// A size equal to the maximum passes. For example, with a maximum of 5, a size of 5 passes
		// and 6 fails.
		if(getCollectionSize() <= this.collectionInputRule.getMaxSize()) {
			return true;
		}
		return false;
	}
	
	/**
	 * validate the object in collection
	 * @param input input
	 * @return boolean : true if validated successfully else return false
	 * @throws ValidationException
	 * @throws ParseException
	 * @throws RuleException
	 */
	protected boolean validateObject(Object input) throws ValidationException, ParseException, RuleException {
		// The result of every checked item is recorded, whether it matched or not.
		ValidationResult objectResult = ValueValidator.validate(this.collectionInputRule.getItemRule(), input);
		this.result.addCollectionRuleResult(objectResult);
		return objectResult.isMatched();
	}
	
	/**
	 * check for valid logical operator. If the operator is AND and the matched is FALSE or the operator is OR and the matched is TRUE, return TRUE else FALSE;
	 * @param isMatched boolean param
	 * @return boolean : true if logical operator is valid else return false.
	 */
	boolean isValidMatch(boolean isMatched) {
		if((LogicalOperator.AND.equals(this.rule.getLogicalOperator()) && !isMatched) || (LogicalOperator.OR.equals(this.rule.getLogicalOperator()) && isMatched)) 
		{
			return true;
		} 
		return false;
	}


	@Override
	public void validateAction() throws ValidationException{
		if(this.rule.getActions() != null) {
			
			List<Action> actions;
			if(this.result.isMatched()) {
				actions = this.rule.getTrueActions();
				
			} else {
				actions = this.rule.getFalseActions();
			}
			// The actions are chosen by the final match state. A GeneralException is wrapped in a
			// ValidationException.
			for(Action action : actions) {
				try {
					action.doAction(this.input, this.rule, this.result);
				} catch(GeneralException e) {
					throw new ValidationException(ValidatorErrorCode.ERROR_VALIDATION_ACTION).setCause(e);
				}
			}
		}
	}
}
