/*
 * A SAXException subclass that carries only a message, with no cause.
 */
package com.zoho.fileparser.exception;

import org.xml.sax.SAXException;

public class ProcessingCompleteException extends SAXException
{
    public ProcessingCompleteException(String message) {
        super(message);
    }
}
