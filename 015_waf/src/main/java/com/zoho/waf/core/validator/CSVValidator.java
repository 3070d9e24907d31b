package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.CollectionInputRule;

import java.util.Collection;

/**
 * Validates CSV text, parsed with the CSV parser of the rule engine: each row is validated with the item rule.
 */
public class CSVValidator extends CollectionInputValidator {

	private Collection<?> rows;

	public CSVValidator(CollectionInputRule rule, Object input) {
		super(rule, input);
	}

	@Override
	public Collection<?> getCollectionObject() throws ParseException {
		if (rows == null) {
			if (input instanceof String) {
				CollectionInputRule csvRule = (CollectionInputRule) rule;
				Parser parser = csvRule.getRuleEngineManager().getParserInstance(csvRule.getAssociatedType(), (String) input);
				rows = (Collection<?>) parser.parse();
			} else {
				rows = super.getCollectionObject();
			}
		}
		return rows;
	}
}
