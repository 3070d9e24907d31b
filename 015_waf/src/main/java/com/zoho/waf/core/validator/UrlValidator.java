package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.Value;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Validates a URL: the input must be a well formed absolute URI, then its text is matched with the rule's operator.
 */
public class UrlValidator extends ValueValidator {

	private Value url;

	public UrlValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	@Override
	protected void parse() throws ParseException {
		if (input != null) {
			String urlStr = input.toString();
			try {
				if (!new URI(urlStr).isAbsolute()) {
					throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT);
				}
			} catch (URISyntaxException e) {
				throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, e);
			}
			this.url = new Value(urlStr);
		}
	}

	@Override
	public Object getParsedObject() throws ParseException {
		if (url == null) {
			parse();
		}
		return url;
	}
}
