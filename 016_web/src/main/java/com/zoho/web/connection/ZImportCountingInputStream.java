/*
 * Wraps an import input stream so that each read call counts bytes through the Commons IO counting
 * stream and then enforces two limits. After each read, the running byte count is compared with a
 * byte threshold, and the time elapsed since construction is compared with an allowed duration.
 * Exceeding either limit throws a connector exception. A progress window of one percent of the
 * expected size also moves forward as the count crosses it.
 */
package com.zoho.web.connection;

import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.input.CountingInputStream;

public class ZImportCountingInputStream extends CountingInputStream
{

	private static final Logger LOGGER = Logger.getLogger(ZImportCountingInputStream.class.getName());

	private final long size;
	private final long windowSize;
	private final long threshold;
	private final long importAllowedTime;
	private final long startTime;
	private long nextUpdateLimit;
	

	public ZImportCountingInputStream(InputStream in, long size, long threshold, long importAllowedTime)
	{
		super(in);
		this.size = size;
		// A non-positive size falls back to 1 MiB windows; a size of 50,000,000 gives 500,000-byte
		// windows.
		this.windowSize = validateSize(size) ? size / 100 : 1024 * 1024;
		this.nextUpdateLimit = windowSize;
		this.threshold = threshold;
		this.importAllowedTime = importAllowedTime;
		// The time limit is measured from construction, not from the first read.
		this.startTime = System.currentTimeMillis();
	}
	
	private static boolean validateSize(long impSize)
	{
		return impSize > 0;
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		// The checks run only after the delegate read returns, so the bytes that push the count
		// past the threshold are already read when the exception is raised.
		int found = super.read(b);
		long count = -1;
		try
		{
			count = getByteCount(); // this might be a long value
			// This overload advances the window when the count equals the limit exactly; the other
			// two need the count to exceed it.
			if (count >= nextUpdateLimit || (size > 0 && count >= size))
			{ 
				nextUpdateLimit += windowSize;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.FINE, "Stack Trace : ",e);
		}
		
		// If the count lookup failed, count stays at -1, so this size check does not fire.
		if(count > threshold)
		{
			throw new ZWebConnectorException(ZWebConnectorError.FILE_EXCEEDS_SIZE_WEB, new Object[]{getSizeInMB(threshold)}, null, new Object[]{null});
		}
		long currentTime = System.currentTimeMillis();
		// A read that blocks is caught only after it returns.
		if ((currentTime - startTime) >= importAllowedTime)
		{
			throw new ZWebConnectorException(ZWebConnectorError.URL_CONNECTION_TIMEOUT);
		}
		return found;
	}

	@Override
	public int read() throws IOException
	{
		int found = super.read();
		long count = -1;
		try
		{
			count = getByteCount();
			if (count > nextUpdateLimit || (size > 0 && count >= size))
			{
				nextUpdateLimit += windowSize;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.FINE, "Stack Trace : ",e);
		}
		if(count > threshold)
		{
			throw new ZWebConnectorException(ZWebConnectorError.FILE_EXCEEDS_SIZE_WEB, new Object[]{getSizeInMB(threshold)}, null, new Object[]{null});
		}
		long currentTime = System.currentTimeMillis();
		if ((currentTime - startTime) >= importAllowedTime)
		{
			throw new ZWebConnectorException(ZWebConnectorError.URL_CONNECTION_TIMEOUT);
		}
		return found;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int found = super.read(b, off, len);
		long count = -1;
		try
		{
			count = getByteCount();
			if (count > nextUpdateLimit || (size > 0 && count >= size))
			{
				nextUpdateLimit += windowSize;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.FINE, "Stack Trace : ",e);
		}
		if(count > threshold)
		{
			throw new ZWebConnectorException(ZWebConnectorError.FILE_EXCEEDS_SIZE_WEB, new Object[]{getSizeInMB(threshold)}, null, new Object[]{null});
		}
		long currentTime = System.currentTimeMillis();
		if ((currentTime - startTime) >= importAllowedTime)
		{
			throw new ZWebConnectorException(ZWebConnectorError.URL_CONNECTION_TIMEOUT);
		}
		return found;
	}
	
	private long getSizeInMB(long size)
	{
		// Integer division truncates: 10,485,760 bytes becomes 10, and anything under 1 MiB
		// reports 0.
		return size / 1024 / 1024;
	}
}
