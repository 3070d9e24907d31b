package com.zoho.waf.core.rule.action;

import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.format.DataFormat;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Action that rejects the input: throws a {@link ValidationException} with {@link ValidatorErrorCode#ERROR_INVALID_INPUT}
 * carrying the validation result.
 */
public abstract class ThrowAction extends Action {

	private static final Logger LOGGER = Logger.getLogger(ThrowAction.class.getName());

	public ThrowAction(DataFormat data) {
		super(data);
	}

	@Override
	public void doAction(Object input, Rule rule, ValidationResult result) throws ValidationException {
		LOGGER.log(Level.FINE, "Input rejected by rule \"{0}\", action: {1}", new Object[] { rule != null ? rule.getName() : null, getType() });
		throw new ValidationException(ValidatorErrorCode.ERROR_INVALID_INPUT, result);
	}
}
