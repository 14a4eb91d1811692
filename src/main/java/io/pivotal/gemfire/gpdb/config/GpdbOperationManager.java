/*
 * Holds one shared OperationManagerImpl and forwards to it, so statements are registered and
 * removed by operation id from one map.
 */
package io.pivotal.gemfire.gpdb.config;

import java.sql.Statement;
import java.util.UUID;

public enum GpdbOperationManager {
    INSTANCE;

    private final OperationManager operationManager = new OperationManagerImpl();

    public void addOperation(UUID operationId, Statement statement) {
        operationManager.addOperation(operationId, statement);
    }

    public Statement removeOperation(UUID operationId) {
        return operationManager.removeOperation(operationId);
    }

}
