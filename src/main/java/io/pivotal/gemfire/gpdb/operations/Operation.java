/*
 * Serializable unit of work tied to a Store: execute runs it, getResult exposes its outcome, and
 * registered listeners receive operation events and row events.
 */
package io.pivotal.gemfire.gpdb.operations;

import io.pivotal.gemfire.gpdb.config.Store;
import io.pivotal.gemfire.gpdb.gpfdist.RowEventListener;
import io.pivotal.gemfire.gpdb.operationevents.OperationEventListener;

import java.io.Serializable;

public interface Operation extends Serializable {
  Store getStore();

  void setStore(Store store);

  /**
   * Failures are reported through the checked OperationException.
   */
  void execute() throws OperationException;

  Object getResult();

  void addOperationEventListener(OperationEventListener operationEventListener);

  void addRowEventListener(RowEventListener rowEventListener);
}
