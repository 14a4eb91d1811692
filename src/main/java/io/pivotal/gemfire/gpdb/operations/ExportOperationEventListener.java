package io.pivotal.gemfire.gpdb.operations;

/**
 * ExportOperationEventListener
 *
 */
public interface ExportOperationEventListener extends OperationEventListener
{

}
