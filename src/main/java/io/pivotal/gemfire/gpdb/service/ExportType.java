package io.pivotal.gemfire.gpdb.service;

/**
 * Enumeration of Export types.
 * 
 */
public enum ExportType {
  /**
   * UPSERT is the default chosen by ExportConfiguration.Builder.
   */
  INSERT_ALL,

  INSERT_MISSING,

  UPDATE,

  UPSERT
}
