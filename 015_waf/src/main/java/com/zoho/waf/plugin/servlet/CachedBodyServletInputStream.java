package com.zoho.waf.plugin.servlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * Input stream of a request body the WAF has already read: from memory (bytes or validated text) or from the
 * temporary file a large body was written to.
 */
public class CachedBodyServletInputStream extends ServletInputStream {

	private final InputStream inputStream;
	private final byte[] inMemoryData;
	private boolean finished;

	public CachedBodyServletInputStream(byte[] data) {
		this.inMemoryData = data;
		this.inputStream = new ByteArrayInputStream(data);
	}

	public CachedBodyServletInputStream(String body, String charset) throws UnsupportedEncodingException {
		this(charset != null ? body.getBytes(charset) : body.getBytes(StandardCharsets.UTF_8));
	}

	public CachedBodyServletInputStream(InputStream inputStream) {
		this.inMemoryData = null;
		this.inputStream = inputStream;
	}

	/**
	 * @return the body as text when it is held in memory, else null (the body is in a file)
	 */
	public String getInMemoryDataAsString(String charset) throws UnsupportedEncodingException {
		if (inMemoryData == null) {
			return null;
		}
		return charset != null ? new String(inMemoryData, charset) : new String(inMemoryData, StandardCharsets.UTF_8);
	}

	@Override
	public int read() throws IOException {
		int read = inputStream.read();
		finished = read == -1;
		return read;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int read = inputStream.read(b, off, len);
		finished = read == -1;
		return read;
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void setReadListener(ReadListener readListener) {
		throw new UnsupportedOperationException("The cached body is read synchronously"); //No I18N
	}

	@Override
	public void close() throws IOException {
		inputStream.close();
	}
}
