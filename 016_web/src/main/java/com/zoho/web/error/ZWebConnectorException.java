/*
 * Unchecked exception carrying a ZWebConnectorErrorCode, optional replacement values, a count and
 * a cause, where each constructor sets only the fields it takes.
 */
package com.zoho.web.error;

public class ZWebConnectorException extends RuntimeException
{
	public ZWebConnectorErrorCode errCode;
    public Object[] valToReplace;
    public int count;

    public ZWebConnectorException()
    {
	    super();
    }

    public ZWebConnectorException(ZWebConnectorErrorCode errCode)
    {
        this.errCode = errCode;
    }

    public ZWebConnectorException(Throwable t)
    {
        super(t);
    }
    
    public ZWebConnectorException(ZWebConnectorErrorCode errCode,int count)
    {
        this.errCode = errCode;
        this.count = count;
    }


    public ZWebConnectorException(ZWebConnectorErrorCode errCode, Object[] valToReplace,Throwable t,Object... args)
    {
        super(t);
        this.errCode = errCode;
        this.valToReplace = valToReplace;
    }

	public ZWebConnectorErrorCode getConnectorErrorCode() {
		return errCode;
	}

    /**
     * This delegates to errCode, so it throws NullPointerException for exceptions built with the
     * no-argument or Throwable constructors, which leave errCode null.
     */
    public int getErrorCode()
    {
        return errCode.getErrorCode();
    }

}
