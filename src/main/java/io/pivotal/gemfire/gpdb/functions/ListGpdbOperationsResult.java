package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.monitor.GGCOperationsRegionValue;

import java.io.Serializable;
import java.util.UUID;

/**
 * Per-operation summary sent back from a member. Row and byte totals are sums over the operation's
 * statistics entries.
 */
public class ListGpdbOperationsResult implements Serializable {

	private UUID operationId;
	private GGCOperationsRegionValue operationsRegionEntry;
	/**
	 * This is 0 when the statistics query for the operation failed or returned no entries.
	 */
	private long rowsProcessed;
	private long bytesProcessed;
	
	public ListGpdbOperationsResult(UUID operationId, GGCOperationsRegionValue operationsRegionEntry, long rowsProcessed, long bytesProcessed) {
		this.operationId = operationId;
		this.operationsRegionEntry = operationsRegionEntry;
		this.rowsProcessed = rowsProcessed;
		this.bytesProcessed = bytesProcessed;
	}

	/**
	 * Get operation Id.
	 * @return the operationId Operation ID
	 */
	public UUID getOperationId() {
		return operationId;
	}

	/**
	 * Get Operations entry.
	 * @return the operationsEntry Operations entry
	 */
	public GGCOperationsRegionValue getOperationsRegionEntry() {
		return operationsRegionEntry;
	}

	/**
	 * Get rows processed so far.
	 * @return the rowsProcessed Rows processed
	 */
	public long getRowsProcessed() {
		return rowsProcessed;
	}

	/**
	 * @return the bytesProcessed Bytes processed so far
	 */
	public long getBytesProcessed() {
		return bytesProcessed;
	}

}
