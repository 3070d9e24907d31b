package com.zoho.fileparser.json.denormalized;

import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Counts characters, not bytes. Writer's write(String) and write(char[]) route through the
 * overridden ranged overloads, so every path is counted once.
 */
public class SizeLimitedFileWriterForFiles extends FileWriter {

    private final long allowedSize;
    private final boolean isXML;
    private long sizeWritten;


    /**
     * Constructs a Size Limited FileWriter for File.
     * Throws a ZFileParserException on a write once the number of characters written exceeds the allowed size.
     *
     * @param file The File instance
     * @param allowedSize The number of characters allowed to be written to this File
     * @param isXML xml check
     * @throws IOException java.io.IOException
     */
    SizeLimitedFileWriterForFiles(File file, long allowedSize, boolean isXML) throws IOException {
        super(file);
        this.allowedSize = allowedSize;
        this.isXML = isXML;
    }

    @Override
    public void write(int c) throws IOException {
        super.write(c);
        sizeWritten = sizeWritten + 1;
        // The check runs after the write, so the characters that cross the limit have already been
        // passed on.
        checkAndThrowContentSizeException();
    }

    @Override
    public void write(char[] cBuf, int off, int len) throws IOException {
        super.write(cBuf, off, len);
        sizeWritten = sizeWritten + len;
        checkAndThrowContentSizeException();
    }

    @Override
    public void write(String str, int off, int len) throws IOException {
        super.write(str, off, len);
        sizeWritten = sizeWritten + len;
        checkAndThrowContentSizeException();
    }

    void checkAndThrowContentSizeException() {
        // The test is strictly greater than, so exactly allowedSize characters are accepted.
        if (sizeWritten > allowedSize) {
            if (isXML){
                throw new ZFileParserException(ZFileParserErrorCodes.XML_PARSER_FAILED);
            }else {
                throw new ZFileParserException(ZFileParserErrorCodes.JSON_PARSER_FAILED);
            }
        }
    }
}
