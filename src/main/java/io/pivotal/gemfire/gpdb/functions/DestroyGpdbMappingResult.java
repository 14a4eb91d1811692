/*
 * Pairs a member id with whether destroying its mapping succeeded or found no region, and prints
 * the pair as one line.
 */
package io.pivotal.gemfire.gpdb.functions;

import java.io.Serializable;

/**
 * One member's outcome of destroying a GPDB mapping.
 */
public class DestroyGpdbMappingResult implements Serializable {

  private static final long serialVersionUID = 1L;

  public enum InnerResult {
    SUCCESS, REGION_NOT_FOUND
  }

  private final String memberId;
  private final InnerResult result;

  public DestroyGpdbMappingResult(String memberId, InnerResult result) {
    this.memberId = memberId;
    this.result = result;
  }

  @Override
  public String toString() {
    // For example, member server1 with REGION_NOT_FOUND prints as server1: REGION_NOT_FOUND.
    return memberId + ": " + result;
  }
}
