/*
 * Holds the cumulative row and byte counts stored under one statistics key. It is Serializable so
 * it can be kept as a region value, and no method changes its fields after construction.
 */
package io.pivotal.gemfire.gpdb.monitor;

import java.io.Serializable;

public class GGCStatisticsRegionValue implements Serializable {

  private static final long serialVersionUID = 1L;

  private long rowsProcessed;
  private long bytesProcessed;

  /**
   * Returns a new value instead of changing this one. Each count is a plain long sum, so a total
   * past Long.MAX_VALUE wraps to negative.
   */
  public GGCStatisticsRegionValue increment(final long rowsProcessed, final long bytesProcessed) {
    return new GGCStatisticsRegionValue(
        this.rowsProcessed + rowsProcessed,
        this.bytesProcessed + bytesProcessed);
  }

  @Override
  public String toString() {
    return "Rows Processed: [ " + rowsProcessed + " ], Bytes Processed: [ " + bytesProcessed + " ]";
  }

  /**
   * Getter for number of rows processed during operation.
   */
  public long getRowsProcessed() {
    return rowsProcessed;
  }

  /**
   * Getter for number of bytes processed during operation.
   */
  public long getBytesProcessed() {
    return bytesProcessed;
  }

  public GGCStatisticsRegionValue(final long rowsProcessed, final long bytesProcessed) {
    this.rowsProcessed = rowsProcessed;
    this.bytesProcessed = bytesProcessed;
  }
}
