package io.pivotal.gemfire.gpdb.monitor;

import java.io.Serializable;

/**
 * Fields are set only in the constructor, so a change means putting a new value.
 */
public class GGCOperationsRegionValue implements Serializable {

  private static final long serialVersionUID = 1L;
  private String userId;
  private String operationName;
  private String regionName;
  private String tableName;
  private long startTime;

  public GGCOperationsRegionValue(String userId, String operationName, String regionName, String tableName, long startTime) {
    this.userId = userId;
    this.operationName = operationName;
    this.regionName = regionName;
    this.tableName = tableName;
    this.startTime = startTime;
  }

  public String getUserId() {
    return userId;
  }

  public String getOperationName() {
    return operationName;
  }

  public String getRegionName() {
    return regionName;
  }

  public String getTableName() {
    return tableName;
  }

  public long getStartTime() {
    return startTime;
  }
}
