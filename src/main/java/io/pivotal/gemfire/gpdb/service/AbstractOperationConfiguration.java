/*
 * Serializable base for operation configurations, holding a region path plus lists of operation
 * and row event listeners. The package-private constructor means only classes in this package can
 * extend it directly. The getters return the stored list references as passed in, so changes made
 * through them show up in the configuration.
 */
package io.pivotal.gemfire.gpdb.service;

import io.pivotal.gemfire.gpdb.gpfdist.RowEventListener;
import io.pivotal.gemfire.gpdb.operationevents.OperationEventListener;

import java.io.Serializable;
import java.util.List;

public abstract class AbstractOperationConfiguration implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String regionPath;

  private final List<OperationEventListener> operationEventListeners;

  private final List<RowEventListener> rowEventListeners;

  AbstractOperationConfiguration(String regionPath, List<OperationEventListener> operationEventListeners, List<RowEventListener> rowEventListeners) {
    this.regionPath = regionPath;
    this.operationEventListeners = operationEventListeners;
    this.rowEventListeners = rowEventListeners;
  }

  public List<OperationEventListener> getOperationEventListeners() {
    return operationEventListeners;
  }

  public List<RowEventListener> getRowEventListeners() {
    return rowEventListeners;
  }

  public String getRegionPath() {
    return regionPath;
  }

}
