package io.pivotal.gemfire.gpdb.operations;

import io.pivotal.gemfire.gpdb.config.Type;

import java.io.Serializable;
import java.sql.Connection;

/**
 * Callbacks an operation fires in before and after pairs around each type, each external table and
 * the commit, each given the operation and an id.
 */
public interface OperationEventListener extends Serializable{


    void onBeforeType(final Operation operation, final String id, final Type<?> type);

    void onAfterType(final Operation operation, final String id, final Type<?> type);

    /**
     * The external-table callbacks also receive the open connection and the external table name.
     */
    void onBeforeExternalTable(final Operation operation, final String id, final Type<?> type, final Connection conn, final String externalTable);

    void onAfterExternalTable(final Operation operation, final String id, final Type<?> type, final Connection conn, final String externalTable);

    void onBeforeCommit(final Operation operation, final String id, final Connection conn);

    void onAfterCommit(final Operation operation, final String id, final Connection conn);

}
