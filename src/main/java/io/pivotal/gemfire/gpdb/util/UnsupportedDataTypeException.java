package io.pivotal.gemfire.gpdb.util;

/**
 * A value or data type that the connector cannot convert.
 */
public class UnsupportedDataTypeException extends RuntimeException {

  public UnsupportedDataTypeException(String message) {
    super(message);
  }

  public UnsupportedDataTypeException(String message, Throwable cause) {
    super(message, cause);
  }
}
