package com.zoho.waf.core.parser;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.type.Domain;

import java.util.regex.Pattern;

/**
 * Parses a host name into a {@link Domain} with its top level (TLD), second level (SLD) and lower level (LLD) labels.
 * For "a.b.example.com": TLD "com", SLD "example", LLD "a.b".
 */
public class DomainParser extends Parser {

	private static final Pattern DOMAIN = Pattern.compile("(?=.{1,253}$)([a-z0-9_]([a-z0-9_-]{0,61}[a-z0-9_])?\\.)+[a-z]([a-z0-9-]{0,61}[a-z0-9])?");

	public DomainParser(String input) {
		super(input);
	}

	@Override
	public Domain parse() throws ParseException {
		if (input == null) {
			throw new ParseException(ParseErrorCode.DOMAIN_PARSING_FAILED);
		}
		String domain = input.trim().toLowerCase();
		if (domain.endsWith(".")) {
			domain = domain.substring(0, domain.length() - 1);
		}
		if (!DOMAIN.matcher(domain).matches()) {
			throw new ParseException(ParseErrorCode.DOMAIN_PARSING_FAILED);
		}
		int last = domain.lastIndexOf('.');
		String tld = domain.substring(last + 1);
		String rest = domain.substring(0, last);
		int secondLast = rest.lastIndexOf('.');
		String sld = secondLast == -1 ? rest : rest.substring(secondLast + 1);
		String lld = secondLast == -1 ? null : rest.substring(0, secondLast);
		return new Domain(domain, tld, sld, lld);
	}
}
