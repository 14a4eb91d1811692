/*
 * Adds callbacks fired around the delete step of an incremental export. The pre callback also
 * receives the connection and the staging table.
 */
package io.pivotal.gemfire.gpdb.operations;

import io.pivotal.gemfire.gpdb.config.Type;

import java.sql.Connection;

public interface IncrementalExportOperationEventListener extends OperationEventListener {

    void onPreSynchronizeDeleteType(final String id, final Type<?> type, final Connection conn, final String sourceTable);

    void onPostSynchronizeDeleteType(final String id, final Type<?> type);
}
