package com.zoho.waf.core.parser.csv;

import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.csv.CSVParser;

/**
 * Parses CSV text into its rows, each row the list of its values.
 */
public class ApacheCommonsCSVParser extends Parser {

	public ApacheCommonsCSVParser(String input) {
		super(input);
	}

	@Override
	public List<List<String>> parse() throws ParseException {
		if (input == null) {
			throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT);
		}
		try {
			String[][] values = new CSVParser(new StringReader(input)).getAllValues();
			List<List<String>> rows = new ArrayList<>();
			if (values != null) {
				for (String[] row : values) {
					rows.add(Arrays.asList(row));
				}
			}
			return rows;
		} catch (IOException e) {
			throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, e);
		}
	}
}
