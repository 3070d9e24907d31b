// Stand-in for the SwisSQL API (com.adventnet.swissqlapi): the statement could not be parsed.
package com.adventnet.swissqlapi.sql.parser;

public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
