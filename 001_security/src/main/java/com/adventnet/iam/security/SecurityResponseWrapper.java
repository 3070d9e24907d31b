package com.adventnet.iam.security;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response of a URL whose payload is encrypted: what the application writes is held back (and its content
 * length with it) until the filter encrypts it.
 */
public class SecurityResponseWrapper extends HttpServletResponseWrapper {

	private SecurityPrintWriter printWriter;
	private SecurityServletOutPutStream outputStream;
	private boolean contentLengthSetForPE;

	public SecurityResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (printWriter == null) {
			printWriter = new SecurityPrintWriter(super.getWriter(), Charset.forName(getCharacterEncoding()));
		}
		return printWriter;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (outputStream == null) {
			outputStream = new SecurityServletOutPutStream(super.getOutputStream());
		}
		return outputStream;
	}

	@Override
	public void setContentLength(int length) {
		contentLengthSetForPE = true;
	}

	@Override
	public void setContentLengthLong(long length) {
		contentLengthSetForPE = true;
	}

	public PrintWriter getPrintWriter() {
		return printWriter;
	}

	public ServletOutputStream getServletOutputStream() {
		return outputStream;
	}

	public void addHeaderToSuper(String name, String value) {
		super.addHeader(name, value);
	}

	public boolean isContentLengthSetForPE() {
		return contentLengthSetForPE;
	}
}
