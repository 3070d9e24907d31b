package com.adventnet.iam.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/** Holds what the application writes, so that the filter can send it encrypted instead. */
public class SecurityServletOutPutStream extends ServletOutputStream {

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private final ServletOutputStream responseStream;

	SecurityServletOutPutStream(ServletOutputStream responseStream) {
		this.responseStream = responseStream;
	}

	@Override
	public void write(int b) {
		buffer.write(b);
	}

	public byte[] getResponseAsByteArray() {
		return buffer.toByteArray();
	}

	public void writeToSuper(byte[] data) {
		try {
			responseStream.write(data);
			responseStream.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void setWriteListener(WriteListener writeListener) {
		responseStream.setWriteListener(writeListener);
	}
}
