/*
 * Adds two export settings, an ExportType and a flag for removing entries, to the region path and
 * listener lists that the superclass stores; both are fixed at construction and are only read back
 * through getters.
 */
package io.pivotal.gemfire.gpdb.service;

import io.pivotal.gemfire.gpdb.gpfdist.RowEventListener;
import io.pivotal.gemfire.gpdb.operationevents.OperationEventListener;

import java.util.List;

public abstract class AbstractExportConfiguration extends AbstractOperationConfiguration {

  private final ExportType exportType;

  private final boolean removeEntries;

  protected AbstractExportConfiguration(String regionPath, List<OperationEventListener> operationEventListeners, List<RowEventListener> rowEventListeners, ExportType exportType, boolean removeEntries) {
    super(regionPath, operationEventListeners, rowEventListeners);
    this.exportType = exportType;
    this.removeEntries = removeEntries;
  }

  public ExportType getExportType() {
    return exportType;
  }

  public boolean isRemoveEntries() {
    return removeEntries;
  }

}
