package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.Value;

import java.io.File;

/**
 * Validates a file by its name with the rule's operator (e.g. a pattern of allowed extensions).
 */
public class FileValidator extends ValueValidator {

	private Value fileName;

	public FileValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	/**
	 * @return the file the input stands for, or null if it is not a file.
	 */
	protected File toFile(Object input) {
		if (input instanceof File) {
			return (File) input;
		}
		return null;
	}

	@Override
	protected void parse() throws ParseException {
		File file = toFile(input);
		if (file == null) {
			throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT);
		}
		this.fileName = new Value(file.getName());
	}

	@Override
	public Object getParsedObject() throws ParseException {
		if (fileName == null) {
			parse();
		}
		return fileName;
	}
}
