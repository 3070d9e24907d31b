package com.zoho.waf.core.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Stream copy and read helpers.
 */
public class StreamUtil {

	private static final int BUFFER_SIZE = 8192;

	private StreamUtil() {
	}

	public static long copy(InputStream in, OutputStream out) throws IOException {
		return copy(in, out, false, new byte[BUFFER_SIZE]);
	}

	/**
	 * Copies the input stream to the output stream with the given buffer.
	 *
	 * @param close true to close both streams when the copy ends
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out, boolean close, byte[] buffer) throws IOException {
		long count = 0;
		try {
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				count += read;
			}
			out.flush();
		} finally {
			if (close) {
				try {
					in.close();
				} finally {
					out.close();
				}
			}
		}
		return count;
	}

	/**
	 * Reads the stream as UTF-8 text, closes it and returns the text trimmed.
	 *
	 * @throws UncheckedIOException if the stream is null (a missing resource) or cannot be read
	 */
	public static String convertInputStreamAsStringWithTrim(InputStream in) {
		if (in == null) {
			throw new UncheckedIOException(new FileNotFoundException("Input stream is null"));
		}
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
