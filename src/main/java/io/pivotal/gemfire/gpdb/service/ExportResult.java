/*
 * Serializable holder of four int counts from an export: exported, inserted, updated and removed.
 * Each is set once in the constructor and only read afterward through its getter.
 */
package io.pivotal.gemfire.gpdb.service;

import java.io.Serializable;

public final class ExportResult implements Serializable {

  private static final long serialVersionUID = -702134468575033621L;

  private final int exportedCount;

  private final int insertedCount;

  private final int updatedCount;

  private final int removedCount;

  public ExportResult(int exportedCount, int insertedCount, int updatedCount, int removedCount) {
    this.exportedCount = exportedCount;
    this.insertedCount = insertedCount;
    this.updatedCount = updatedCount;
    this.removedCount = removedCount;
  }

  public int getExportedCount() {
    return exportedCount;
  }

  public int getInsertedCount() {
    return insertedCount;
  }

  public int getUpdatedCount() {
    return updatedCount;
  }

  public int getRemovedCount() {
    return removedCount;
  }

}
