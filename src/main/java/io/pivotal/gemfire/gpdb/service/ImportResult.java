/*
 * Serializable holder of the single int count an import reports; it is set in the constructor and
 * only read afterward.
 */
package io.pivotal.gemfire.gpdb.service;

import java.io.Serializable;

public final class ImportResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int importedCount;

  public ImportResult(int importedCount) {
    this.importedCount = importedCount;
  }

  public int getImportedCount() {
    return importedCount;
  }

}
