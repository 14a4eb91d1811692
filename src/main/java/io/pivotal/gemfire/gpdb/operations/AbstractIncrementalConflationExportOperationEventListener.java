/*
 * No-op defaults for the two conflation callbacks, so subclasses override only those they need.
 * The delete-type callbacks come from the incremental export base below it.
 */
package io.pivotal.gemfire.gpdb.operations;

import io.pivotal.gemfire.gpdb.config.Type;

import java.sql.Connection;

public abstract class AbstractIncrementalConflationExportOperationEventListener extends AbstractIncrementalExportOperationEventListener implements IncrementalConflationExportOperationEventListener
{
	private static final long serialVersionUID = 1L;

	@Override
	public void onPreSyncronizeConflateType(String id, Type<?> type, Connection conn, String sourceTable)
	{
	}

	@Override
	public void onPostSyncronizeConflateType(String id, Type<?> type)
	{
	}
}
