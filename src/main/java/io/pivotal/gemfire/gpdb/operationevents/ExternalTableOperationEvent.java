package io.pivotal.gemfire.gpdb.operationevents;

import java.sql.Connection;
import java.util.UUID;

import org.apache.geode.cache.Region;

/**
 * The ExternalTableOperationEvent describes an event fired immediately 
 * before or after an external table operation.
 */
public class ExternalTableOperationEvent extends OperationEvent {

  private transient Connection conn;
  private String externalTable;

  public ExternalTableOperationEvent(UUID operationId, Region region, String txId,
      Connection conn, String externalTable) {
    super(operationId, region, txId);
    this.conn = conn;
    this.externalTable = externalTable;
  }
  
  /**
   * Gets the open database connection. Do not close this connection.
   */
  public Connection getConnection() {
    return conn;
  }

  /**
   * Gets the external table name.
   */
  public String getExternalTable() {
    return externalTable;
  }

}
