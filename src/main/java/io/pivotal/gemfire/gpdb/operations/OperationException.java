/*
 * Checked exception for operation failures, built from a message or wrapping a cause.
 */
package io.pivotal.gemfire.gpdb.operations;

/**
 * A failed import or export.
 */
public class OperationException extends Exception {

  public OperationException(String message) {
    super(message);
  }

  public OperationException(Throwable cause) {
    super(cause);
  }
}
