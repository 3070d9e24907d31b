package com.zoho.waf.pii;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A kind of personal data (e-mail, phone number, card number, ...): a value of it matches the pattern of the type.
 */
public class PIIType {

	public static final String NAME = "NAME";
	public static final String PATTERN = "PATTERN";

	private final String name;
	private final Pattern pattern;

	public PIIType(DataFormat data) throws PIIException {
		this.name = data.getString(NAME);
		String regex = data.getString(PATTERN);
		if (name == null || regex == null) {
			throw new PIIException("PII type needs a NAME and a PATTERN: " + data); //No I18N
		}
		try {
			this.pattern = Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new PIIException("Invalid pattern of PII type " + name, e); //No I18N
		}
	}

	public String getName() {
		return name;
	}

	public boolean matches(String value) {
		return value != null && pattern.matcher(value).matches();
	}

	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put(NAME, name);
		data.put(PATTERN, pattern.pattern());
		return data;
	}
}
