package com.zoho.waf.core.validator.error;

import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

/**
 * Validation failure. When raised by a rule action it carries the result of the validation that triggered it.
 */
public class ValidationException extends GeneralException {

	private static final long serialVersionUID = 1L;

	private transient ValidationResult validationResult;
	private GeneralException actionCause;

	public ValidationException(ErrorCode errorCode) {
		super(errorCode);
	}

	public ValidationException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public ValidationException(ValidatorErrorCode errorCode, ValidationResult validationResult) {
		super(errorCode);
		this.validationResult = validationResult;
	}

	/**
	 * Returns the result that failed; for a wrapped action failure, the result carried by the wrapped exception.
	 */
	public ValidationResult getValidationResult() {
		if (validationResult == null && getCause() instanceof ValidationException) {
			return ((ValidationException) getCause()).getValidationResult();
		}
		return validationResult;
	}

	public ValidationException setCause(GeneralException cause) {
		this.actionCause = cause;
		return this;
	}

	@Override
	public synchronized Throwable getCause() {
		return actionCause != null ? actionCause : super.getCause();
	}
}
