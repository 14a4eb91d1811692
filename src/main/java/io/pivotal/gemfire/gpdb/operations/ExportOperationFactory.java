/*
 * Builds export operations for callers that hold only the OperationFactory interface.
 */
package io.pivotal.gemfire.gpdb.operations;

import io.pivotal.gemfire.gpdb.service.AbstractExportConfiguration;
import io.pivotal.gemfire.gpdb.service.AbstractOperationConfiguration;

public class ExportOperationFactory implements OperationFactory {

  private static final long serialVersionUID = 1L;

  @Override
  public Operation createOperation(AbstractOperationConfiguration configuration) {
    // The cast needs an export configuration; any other non-null configuration throws
    // ClassCastException here.
    return new ExportOperation((AbstractExportConfiguration)configuration);
  }

}
