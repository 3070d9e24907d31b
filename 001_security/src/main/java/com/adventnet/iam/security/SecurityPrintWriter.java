package com.adventnet.iam.security;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

/** Holds what the application writes, so that the filter can send it encrypted instead. */
public class SecurityPrintWriter extends PrintWriter {

	private final CharArrayWriter buffer;
	private final PrintWriter responseWriter;
	private final Charset charset;

	SecurityPrintWriter(PrintWriter responseWriter, Charset charset) {
		this(new CharArrayWriter(), responseWriter, charset);
	}

	private SecurityPrintWriter(CharArrayWriter buffer, PrintWriter responseWriter, Charset charset) {
		super(buffer);
		this.buffer = buffer;
		this.responseWriter = responseWriter;
		this.charset = charset;
	}

	public byte[] getResponseAsByteArray() {
		flush();
		return buffer.toString().getBytes(charset);
	}

	public void writeToSuper(String data) {
		responseWriter.write(data);
		responseWriter.flush();
	}
}
