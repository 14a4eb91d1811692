/*
 * Stores statements by operation id in a concurrent map, so several threads can add and remove
 * them.
 */
package io.pivotal.gemfire.gpdb.config;

import java.sql.Statement;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OperationManagerImpl implements OperationManager {

    private Map<UUID, Statement> uuidStatementMap = new ConcurrentHashMap<>();

    @Override
    public void addOperation(UUID operationId, Statement statement) {
        // Adding an id that is already present replaces the earlier statement.
        uuidStatementMap.put(operationId, statement);
    }

    @Override
    public Statement removeOperation(UUID operationId) {
        // Returns null for an unknown id.
        return uuidStatementMap.remove(operationId);
    }

}
