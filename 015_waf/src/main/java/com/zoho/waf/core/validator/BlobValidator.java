package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.BlobRule;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.validator.error.ValidationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Validates binary content (bytes, text or a file): its size must not exceed the rule's MAX_SIZE and its MIME type,
 * detected from the content, must match the rule's MIME_TYPE rule.
 */
public class BlobValidator extends Validator {

	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

	private final BlobRule blobRule;
	private final Object input;
	private byte[] content;

	public BlobValidator(Rule rule, Object input) {
		super(rule);
		this.blobRule = (BlobRule) rule;
		this.input = input;
	}

	private byte[] getContent() throws ParseException {
		if (content == null) {
			try {
				if (input instanceof byte[]) {
					content = (byte[]) input;
				} else if (input instanceof String) {
					content = ((String) input).getBytes(StandardCharsets.UTF_8);
				} else if (input instanceof File) {
					content = Files.readAllBytes(((File) input).toPath());
				} else {
					throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT);
				}
			} catch (IOException e) {
				throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, e);
			}
		}
		return content;
	}

	@Override
	public void validate() throws ValidationException, ParseException, RuleException {
		this.result = new ValidationResult(blobRule, false);
		byte[] bytes = getContent();
		boolean isMatched = blobRule.getMaxSize() <= 0 || bytes.length <= blobRule.getMaxSize();
		if (isMatched && blobRule.getMimeTypeRule() != null) {
			ValidationResult mimeTypeResult = Validator.validate(blobRule.getMimeTypeRule(), getMimeType(bytes));
			result.addCollectionRuleResult(mimeTypeResult);
			isMatched = mimeTypeResult.isMatched();
		}
		if (isMatched) {
			result.setValidatedObject(input);
			result.setMatched(true);
		}
		super.validate();
	}

	private static String getMimeType(byte[] bytes) throws ParseException {
		try (InputStream in = new ByteArrayInputStream(bytes)) {
			String mimeType = URLConnection.guessContentTypeFromStream(in);
			return mimeType != null ? mimeType : DEFAULT_MIME_TYPE;
		} catch (IOException e) {
			throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, e);
		}
	}
}
