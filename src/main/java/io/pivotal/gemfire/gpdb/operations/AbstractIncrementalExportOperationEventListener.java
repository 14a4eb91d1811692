/*
 * No-op defaults for the pre- and post-synchronize delete-type callbacks, layered on the no-op
 * base listener so subclasses override only what they need.
 */
package io.pivotal.gemfire.gpdb.operations;

import io.pivotal.gemfire.gpdb.config.Type;

import java.sql.Connection;

public abstract class AbstractIncrementalExportOperationEventListener extends AbstractOperationEventListener implements IncrementalExportOperationEventListener
{
	private static final long serialVersionUID = 1L;

	@Override
	public void onPreSynchronizeDeleteType(String id, Type<?> type, Connection conn, String sourceTable)
	{
	}

	@Override
	public void onPostSynchronizeDeleteType(String id, Type<?> type)
	{
	}
}
