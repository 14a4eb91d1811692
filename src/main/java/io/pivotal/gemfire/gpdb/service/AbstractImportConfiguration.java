/*
 * Import-side base configuration that adds no settings of its own and passes the region path and
 * both listener lists straight to the shared superclass constructor.
 */
package io.pivotal.gemfire.gpdb.service;

import io.pivotal.gemfire.gpdb.gpfdist.RowEventListener;
import io.pivotal.gemfire.gpdb.operationevents.OperationEventListener;

import java.util.List;

public abstract class AbstractImportConfiguration extends AbstractOperationConfiguration {
  private static final long serialVersionUID = 1L;

  protected AbstractImportConfiguration(String regionPath, List<OperationEventListener> operationEventListeners, List<RowEventListener> rowEventListeners) {
    super(regionPath, operationEventListeners, rowEventListeners);
  }
}
