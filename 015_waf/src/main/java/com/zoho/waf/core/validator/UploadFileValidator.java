package com.zoho.waf.core.validator;

import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.UploadedFileItem;

import java.io.File;

/**
 * Validates an uploaded file by the file it was stored in.
 */
public class UploadFileValidator extends FileValidator {

	public UploadFileValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	@Override
	protected File toFile(Object input) {
		if (input instanceof UploadedFileItem) {
			return ((UploadedFileItem) input).getTmpFile();
		}
		return super.toFile(input);
	}
}
