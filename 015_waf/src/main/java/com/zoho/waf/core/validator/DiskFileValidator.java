package com.zoho.waf.core.validator;

import com.zoho.waf.core.rule.ValueRule;

import java.io.File;

/**
 * Validates a file on the disk, given as a file or its path: it must exist and be a regular file.
 */
public class DiskFileValidator extends FileValidator {

	public DiskFileValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	@Override
	protected File toFile(Object input) {
		File file = input instanceof String ? new File((String) input) : super.toFile(input);
		return file != null && file.isFile() ? file : null;
	}
}
