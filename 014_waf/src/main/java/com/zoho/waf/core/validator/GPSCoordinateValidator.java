package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.GPSCoordinate;
import com.zoho.waf.core.validator.error.ValidationException;

/**
 * Validator for GPSCoordinate input. Only EQUAL_TO and NOT_EQUAL restrict the value.
 */
public class GPSCoordinateValidator extends ValueValidator {
	private GPSCoordinate gpsCoordinates;
	
	/**
	 * @param rule Value Rule
	 * @param input input
	 */
	public GPSCoordinateValidator(ValueRule rule, Object input) {
		super(rule,input);
	}
	
	/** 
	 * parse GPSCoordinate type
	 * @throws ParseException
	 */
	@Override
	public void parse() throws ParseException {
		// Input of any other type leaves the value null and throws nothing.
		if(this.input instanceof GPSCoordinate) {
			this.gpsCoordinates = (GPSCoordinate)this.input;
		}
	}
	

	/**
	 * Get GPSCoordinate
	 * @return Object GPSCoordinate
	 */
	@Override
	public Object getParsedObject() throws ParseException  {
		if(this.gpsCoordinates == null) {
			parse();
		}
		return this.gpsCoordinates;
	}
	
	/**
	 * Compare GPSCoordinate Based on rule's operator and reference
	 * @return true if comparison validated successfully else return false
	 */
	@Override
	public boolean compare() throws ValidationException, ParseException
	{
		OPERATOR operator = this.rule.getOperator();
		if(operator != null)
		{
			// This reads the stored value directly, so parse must already have run. The reference
			// must be a GPSCoordinate.
			GPSCoordinate inputValue = this.gpsCoordinates;
			GPSCoordinate referenceValue = (GPSCoordinate)this.rule.getReference();
			
			switch(operator)
			{
				case EQUAL_TO:
					return inputValue.equals(referenceValue);
				case NOT_EQUAL:
					return !(inputValue.equals(referenceValue));
				// Any other operator passes.
				default:
					return true;
			}
		}
		else
		{
			return true;
		}
	}

	
	
}
