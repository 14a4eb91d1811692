package io.pivotal.gemfire.gpdb.operationevents;

import java.sql.Connection;
import java.util.UUID;

import org.apache.geode.cache.Region;

/**
 * The CommitOperationEvent class describes an event fired immediately before
 * or after the transaction is committed.
 */
public class CommitOperationEvent extends OperationEvent {

  private transient Connection conn;

  public CommitOperationEvent(UUID operationId, Region region, String txId, Connection conn) {
    super(operationId, region, txId);
    this.conn = conn;
  }
  
  /**
   * Gets the open database connection. Do not close this connection.
   */
  public Connection getConnection() {
    return conn;
  }

}
