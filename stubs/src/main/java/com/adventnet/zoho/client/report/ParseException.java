// Stands in for the maker's Zoho Analytics Java client (com.adventnet.zoho.client.report): a server answer
// that could not be read. The message carries "HttpStatusCode <n>" of the answer.
package com.adventnet.zoho.client.report;

public class ParseException extends Exception {

    public ParseException(int httpStatusCode, String response, Throwable cause) {
        super("HttpStatusCode " + httpStatusCode + " unreadable response: " + response, cause);
    }
}
