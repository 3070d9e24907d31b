/*
 * Unchecked exception that carries an agent error code and optional message values.
 * UploadWebFileTask reads both to fill REASON, ERRORCODE and VALS. The given Throwable becomes the
 * cause, and the one-argument form leaves the values and cause null.
 */
package com.zoho.agent.exception;

import com.zoho.agent.exception.errorcode.ZRAgentErrorCode;

public class ZRAgentException extends RuntimeException {

    private final ZRAgentErrorCode zrAgentErrorCode;

    private final Object[] valsToReplace;

    public ZRAgentException(ZRAgentErrorCode errCode) {
        this(errCode, null, null);
    }

    public ZRAgentException(ZRAgentErrorCode errCode, Object[] valsToReplace, Throwable t, Object... arg) {
        super(t);
        zrAgentErrorCode = errCode;
        this.valsToReplace = valsToReplace;
    }

    public ZRAgentErrorCode getZrAgentErrorCode() {
        return zrAgentErrorCode;
    }

    public Object[] getValsToReplace() {
        return valsToReplace;
    }
}
