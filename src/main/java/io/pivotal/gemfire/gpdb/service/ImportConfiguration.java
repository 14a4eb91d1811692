/*
 * Builds import configurations through a fluent Builder obtained from builder(region). The Builder
 * starts with empty operation and row listener lists, and each add method appends one listener and
 * returns the builder for chaining. build() hands the region path and both lists to the
 * superclass.
 */
package io.pivotal.gemfire.gpdb.service;

import io.pivotal.gemfire.gpdb.gpfdist.RowEventListener;
import io.pivotal.gemfire.gpdb.operationevents.OperationEventListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.geode.cache.Region;

public class ImportConfiguration extends AbstractImportConfiguration {

  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String regionPath;

    private List<OperationEventListener> operationEventListeners;

    private List<RowEventListener> rowEventListeners;

    private Builder(String regionPath) {
      this.regionPath = regionPath;
      this.operationEventListeners = new ArrayList<>();
      this.rowEventListeners = new ArrayList<>();
    }

    public Builder addOperationEventListener(OperationEventListener listener) {
      operationEventListeners.add(listener);
      return this;
    }

    public Builder addRowEventListener(RowEventListener listener) {
      rowEventListeners.add(listener);
      return this;
    }

    /**
     * The lists are passed by reference, so later additions to this builder also reach
     * configurations it has already built.
     */
    public ImportConfiguration build() {
      return new ImportConfiguration(this);
    }

  }

  private ImportConfiguration(Builder builder) {
    super(builder.regionPath, builder.operationEventListeners, builder.rowEventListeners);
  }

  /**
   * Keeps region.getFullPath(), which GpdbService resolves again to a region.
   */
  public static Builder builder(Region region) {
    return new Builder(region.getFullPath());
  }

}
