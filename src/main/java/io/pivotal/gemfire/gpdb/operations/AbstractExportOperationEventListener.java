/*
 * Export listener base that adds no callbacks; every event keeps the inherited no-op body.
 */
package io.pivotal.gemfire.gpdb.operations;

/**
 * AbstractExportOperationEventListener
 *
 */
public abstract class AbstractExportOperationEventListener extends AbstractOperationEventListener implements ExportOperationEventListener
{
	private static final long serialVersionUID = 1L;

}
