// Stand-in for the SwisSQL API (com.adventnet.swissqlapi): a parsed statement has a part that has no SwisSQL form.
package com.adventnet.swissqlapi.sql.exception;

public class ConvertException extends Exception {

    public ConvertException(String message) {
        super(message);
    }
}
