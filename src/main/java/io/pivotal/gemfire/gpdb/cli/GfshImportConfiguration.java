package io.pivotal.gemfire.gpdb.cli;

import io.pivotal.gemfire.gpdb.gpfdist.RowEventListener;
import io.pivotal.gemfire.gpdb.operationevents.OperationEventListener;
import io.pivotal.gemfire.gpdb.service.AbstractImportConfiguration;

import java.util.ArrayList;
import java.util.List;

public class GfshImportConfiguration extends AbstractImportConfiguration {
    private static final long serialVersionUID = 1L;

    public static class Builder {
        private String regionPath;
        private List<OperationEventListener> operationEventListeners;
        private List<RowEventListener> rowEventListeners;

        private Builder(String regionPath)   {
            this.regionPath = regionPath;
            this.operationEventListeners = new ArrayList<OperationEventListener>();
            this.rowEventListeners = new ArrayList<RowEventListener>();
        }

        /**
         * Appends in call order, keeping duplicates, and returns the builder for chaining.
         */
        public Builder addOperationEventListener(OperationEventListener listener) {
            operationEventListeners.add(listener);
            return this;
        }

        public Builder addRowEventListener(RowEventListener listener) {
            rowEventListeners.add(listener);
            return this;
        }

        public GfshImportConfiguration build() {
            return new GfshImportConfiguration(this);
        }
    }

    /**
     * Reached only from Builder.build(), which passes the builder's path and lists.
     */
    private GfshImportConfiguration(Builder builder) {
        super(
            builder.regionPath,
            builder.operationEventListeners,
            builder.rowEventListeners
        );
    }

    /**
     * Entry point: the region path is fixed here and cannot be changed on the builder afterwards.
     */
    public static Builder builder(String regionPath) {
        return new Builder(regionPath);
    }
}
