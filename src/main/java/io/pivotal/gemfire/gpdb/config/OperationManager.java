/*
 * Registers JDBC statements under an operation id and hands them back on removal.
 */
package io.pivotal.gemfire.gpdb.config;

import java.sql.Statement;
import java.util.UUID;

public interface OperationManager {
    void addOperation(UUID operationId, Statement statement);
    Statement removeOperation(UUID operationId);
}
