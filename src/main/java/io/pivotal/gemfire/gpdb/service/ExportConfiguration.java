/*
 * Builds export configurations through a fluent Builder obtained from builder(region). The Builder
 * starts with empty listener lists, ExportType.UPSERT and entry removal turned off. Each add or
 * set method changes the builder and returns it for chaining, and build() passes the builder's
 * current state to the superclass constructor.
 */
package io.pivotal.gemfire.gpdb.service;

import io.pivotal.gemfire.gpdb.gpfdist.RowEventListener;
import io.pivotal.gemfire.gpdb.operationevents.OperationEventListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.geode.cache.Region;

public class ExportConfiguration extends AbstractExportConfiguration {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String regionPath;

    private List<OperationEventListener> operationEventListeners;

    private List<RowEventListener> rowEventListeners;

    private ExportType exportType;

    private boolean removeEntries;

    private Builder(String regionPath) {
      this.regionPath = regionPath;
      this.operationEventListeners = new ArrayList<>();
      this.rowEventListeners = new ArrayList<>();
      this.exportType = ExportType.UPSERT;
      this.removeEntries = false;
    }

    public Builder addOperationEventListener(OperationEventListener listener) {
      operationEventListeners.add(listener);
      return this;
    }

    public Builder addRowEventListener(RowEventListener listener) {
      rowEventListeners.add(listener);
      return this;
    }

    public Builder setType(ExportType type) {
      this.exportType = type;
      return this;
    }

    public Builder removeGemFireEntries(boolean removeEntries) {
      this.removeEntries = removeEntries;
      return this;
    }

    /**
     * The built configuration keeps the builder's own list objects, so listeners added to this
     * builder after build() also appear in configurations it has already built.
     */
    public ExportConfiguration build() {
      return new ExportConfiguration(this);
    }
  }

  private ExportConfiguration(Builder builder) {
    super(builder.regionPath, builder.operationEventListeners, builder.rowEventListeners, builder.exportType, builder.removeEntries);
  }

  /**
   * Keeps region.getFullPath(), which GpdbService resolves again to a region.
   */
  public static Builder builder(Region region) {
    return new Builder(region.getFullPath());
  }
}
