package io.pivotal.gemfire.gpdb.operations;

import io.pivotal.gemfire.gpdb.config.Type;

import java.sql.Connection;

/**
 * Receives events around merging each type's temp table into its conflation table; tmpTable holds
 * the batch about to be merged.
 */
public interface IncrementalConflationExportOperationEventListener extends IncrementalExportOperationEventListener
{

	/**
	 * Called before a table synchronized event.
	 * 
	 * @param id
	 * @param type
	 * @param conn
	 * @param tmpTable
	 */
	void onPreSyncronizeConflateType(String id, Type<?> type, Connection conn, String tmpTable);

	/**
	 * Called after a table synchronized event.
	 * 
	 * @param id
	 * @param type
	 */
	void onPostSyncronizeConflateType(String id, Type<?> type);

}
