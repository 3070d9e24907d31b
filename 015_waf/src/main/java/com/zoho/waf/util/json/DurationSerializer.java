package com.zoho.waf.util.json;

import java.io.IOException;
import java.time.Duration;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

/**
 * Writes a Duration as its number of milliseconds.
 */
public class DurationSerializer extends JsonSerializer<Duration> {

	@Override
	public void serialize(Duration value, JsonGenerator generator, SerializerProvider serializers) throws IOException {
		generator.writeNumber(value.toMillis());
	}
}
