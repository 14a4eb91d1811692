package io.pivotal.gemfire.gpdb.operationevents;

import java.io.Serializable;
import java.util.UUID;

import org.apache.geode.cache.Region;

public abstract class OperationEvent implements Serializable {

  private UUID operationId;
  private Region region;
  private String txId;

  public OperationEvent(UUID operationId, Region region, String txId) {
    this.operationId = operationId;
    this.region = region;
    this.txId = txId;
  }
  
  /**
   * Gets the operation id.
   */
  public UUID getOperationId() {
    return operationId;
  }

  /**
   * Gets the region where this operation is running.
   */
  public Region getRegion() {
    return region;
  }

  /**
   * Gets the transaction id.
   */
  public String getTxId() {
    return txId;
  }

}
