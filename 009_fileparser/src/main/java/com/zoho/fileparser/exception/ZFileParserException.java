package com.zoho.fileparser.exception;

/**
 * Unchecked, so parser methods can throw it without declaring it. The error code identifies the
 * failure, and valsToReplace holds values for its message.
 */
public class ZFileParserException extends RuntimeException {

    private final ZFileParserErrorCode zFileParserErrorCode;
    private final Object[] valsToReplace;

    /**
     * Creates a ZFileParserException with the provided error code
     * @param errCode error code that should have been created preliminarily
     */
    public ZFileParserException(ZFileParserErrorCode errCode) {
        // No replacement values and no cause.
        this(errCode, null, null);
    }

    /**
     * Creates a ZFileParserException with the provided error code
     * @param errCode error code that should have been created preliminarily
     * @param valsToReplace values to replace in the message
     * @param t cause of the exception
     */
    public ZFileParserException(ZFileParserErrorCode errCode, Object[] valsToReplace, Throwable t, Object... arg) {
        super(t);
        zFileParserErrorCode = errCode;
        this.valsToReplace = valsToReplace;
    }

    public ZFileParserErrorCode getzFileParserErrorCode() {
        return zFileParserErrorCode;
    }

    /**
     * Returns the stored array itself, or null when none was given.
     */
    public Object[] getValsToReplace() {
        return valsToReplace;
    }
}
