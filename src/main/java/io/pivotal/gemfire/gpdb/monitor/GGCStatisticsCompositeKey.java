/*
 * Identifies one statistics entry by operation, server and thread. Equality and hashing use all
 * three parts, so two threads on one server, or one thread on two servers, get separate entries.
 */
package io.pivotal.gemfire.gpdb.monitor;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * Key of the statistics region: one entry per operation, server and thread.
 */
public class GGCStatisticsCompositeKey implements Serializable {
  private static final long serialVersionUID = 1L;

  private final UUID operationId;
  private final String serverName;
  private final long threadId;

  public GGCStatisticsCompositeKey(UUID operationId, String serverName, long threadId) {
    this.operationId = operationId;
    this.serverName = serverName;
    this.threadId = threadId;
  }

  /**
   * Only the operation id has a getter; the server name and thread id show only through toString.
   */
  public UUID getOperationId() {
    return operationId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof GGCStatisticsCompositeKey)) {
      return false;
    }
    GGCStatisticsCompositeKey other = (GGCStatisticsCompositeKey) o;
    return threadId == other.threadId && Objects.equals(operationId, other.operationId)
        && Objects.equals(serverName, other.serverName);
  }

  @Override
  public int hashCode() {
    // Uses the same three parts as equals, which keeps the hash consistent with it; the long
    // thread id is boxed by Objects.hash.
    return Objects.hash(operationId, serverName, threadId);
  }

  @Override
  public String toString() {
    return "GGCStatisticsCompositeKey[operationId=" + operationId + ", serverName=" + serverName
        + ", threadId=" + threadId + "]";
  }
}
