/*
 * Builds the export settings for a region: the Builder collects a region path, operation and row
 * event listeners, an export type and an entry-removal flag, then hands all five to the
 * AbstractExportConfiguration constructor. The only way in is builder(regionPath), followed by
 * chained setters and build(). When not set, the type is UPSERT and the flag is false.
 */
package io.pivotal.gemfire.gpdb.cli;

import io.pivotal.gemfire.gpdb.gpfdist.RowEventListener;
import io.pivotal.gemfire.gpdb.operationevents.OperationEventListener;
import io.pivotal.gemfire.gpdb.service.AbstractExportConfiguration;
import io.pivotal.gemfire.gpdb.service.ExportType;

import java.util.ArrayList;
import java.util.List;

public class GfshExportConfiguration extends AbstractExportConfiguration {
    private static final long serialVersionUID = 1L;

    public static class Builder {
        private String regionPath;
        private List<OperationEventListener> operationEventListeners;
        private List<RowEventListener> rowEventListeners;
        private ExportType exportType;
        private boolean removeEntries;

        /**
         * Starts both listener lists empty so the add methods can append without null checks, and
         * sets the defaults that build() uses unless a setter overrides them.
         */
        private Builder(String regionPath)   {
            this.regionPath = regionPath;
            this.operationEventListeners = new ArrayList<OperationEventListener>();
            this.rowEventListeners = new ArrayList<RowEventListener>();
            this.exportType = ExportType.UPSERT;
            this.removeEntries = false;
        }

        /**
         * Appends in call order. Duplicates are kept and null is not rejected here.
         */
        public Builder addOperationEventListener(OperationEventListener listener) {
            operationEventListeners.add(listener);
            return this;
        }

        public Builder addRowEventListener(RowEventListener listener) {
            rowEventListeners.add(listener);
            return this;
        }

        /**
         * Replaces the UPSERT default. The value is passed to the superclass as is, including
         * null.
         */
        public Builder setType(ExportType type) {
            this.exportType = type;
            return this;
        }

        /**
         * True asks for the region's entries to be removed as part of the export. False is the
         * default.
         */
        public Builder removeGemFireEntries(boolean removeEntries) {
            this.removeEntries = removeEntries;
            return this;
        }

        public GfshExportConfiguration build() {
            return new GfshExportConfiguration(this);
        }
    }

    /**
     * Private, so build() is the only caller, and every value comes from the builder's fields.
     */
    private GfshExportConfiguration(Builder builder) {
        super(
            builder.regionPath,
            builder.operationEventListeners,
            builder.rowEventListeners,
            builder.exportType,
            builder.removeEntries
        );
    }

    public static Builder builder(String regionPath) {
        return new Builder(regionPath);
    }
}
