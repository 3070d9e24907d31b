package com.zoho.jsonparser.exception;

/**
 * @description
 * This class is designed to handle exceptions that occur during the parsing of JSON data, providing
 * meaningful and descriptive error messages.
 */
public class ZJSONParserException extends RuntimeException {

  /**
   * Constructor to initialize the exception with the specified detail message.
   *
   * @param message Detailed error message.
   */
  public ZJSONParserException(String message) {
    // Extends RuntimeException, so callers need not declare or catch it, even where a throws
    // clause lists it.
    super(message);
  }

  /**
   * Constructor to initialize the exception with the specified detail message and cause.
   *
   * @param message Detailed error message.
   * @param cause   Throwable cause of the exception.
   */
  public ZJSONParserException(String message, Throwable cause) {
    // Keeps the cause, so the underlying failure stays in the stack trace.
    super(message, cause);
  }

  /**
   * Constructor to initialize the exception with the specified cause.
   *
   * @param cause Throwable cause of the exception.
   */
  public ZJSONParserException(Throwable cause) {
    super(cause);
  }

}
