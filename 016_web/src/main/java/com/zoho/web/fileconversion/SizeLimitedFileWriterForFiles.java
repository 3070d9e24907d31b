package com.zoho.web.fileconversion;

import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * FileWriter that checks the size as the characters are written to the file
 */
public class SizeLimitedFileWriterForFiles extends FileWriter
{
	private final long allowedSize;
	/**
	 * Counts characters, not bytes, and is never reset.
	 */
	private long sizeWritten;
	private final boolean isXML;

	/**
	 * Construct SizeLimitedFileWriter with allowedSize(max size allowed) and if xml
	 * 
	 * @param file
	 * @param allowedSize
	 * @param isXML
	 * @throws IOException
	 */
	SizeLimitedFileWriterForFiles(File file, long allowedSize, boolean isXML) throws IOException 
	{
	    super(file);
	    this.allowedSize = allowedSize;
	    this.isXML = isXML;
	}

	/**
	 * Write a single character to the file, and increase the sizeWritten count by 1.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void write(int c) throws IOException 
	{
	    super.write(c);
	    sizeWritten++;
	    checkAndThrowContentSizeException();
	}

	/**
	 * Write a portion of an array of characters, and increase the sizeWritten by len.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void write(char[] cBuf, int off, int len) throws IOException 
	{
	    super.write(cBuf, off, len);
	    sizeWritten += len;
	    // The check runs after the write, so the file can already hold data past the limit when it
	    // throws; e.g. allowedSize 10 and a 12-character write stores all 12 first.
	    checkAndThrowContentSizeException();
	}

	/**
	 * Write a portion of a string, and increase the sizeWritten count by len.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void write(String str, int off, int len) throws IOException 
	{
	    super.write(str, off, len);
	    sizeWritten += len;
	    checkAndThrowContentSizeException();
	}

	/**
	 * If the current data size exceeded the allowed size then it will throw exception
	 */
	void checkAndThrowContentSizeException() 
	{
	    // Strict comparison: exactly allowedSize characters is accepted. The exception is
	    // unchecked and names the parser chosen by isXML.
	    if (sizeWritten > allowedSize) {
	    	if(isXML){
	    		throw new ZWebConnectorException(ZWebConnectorError.XML_PARSER_FAILED);
	    	}
	    	else{
	    		throw new ZWebConnectorException(ZWebConnectorError.JSON_PARSER_FAILED) ;
	    	}
	    }
	}
}
