/*
 * Serializable bundle of an id, a type string, a list of row event listeners and an operation
 * UUID. All four are set once in the constructor and exposed through getters, and the list
 * reference is stored and returned exactly as passed.
 */
package io.pivotal.gemfire.gpdb.util;

import io.pivotal.gemfire.gpdb.gpfdist.RowEventListener;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class RowResourceArguments implements Serializable{

	private static final long serialVersionUID = 1L;
	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public List<RowEventListener> getRowEventListeners() {
		return rowEventListeners;
	}

	public UUID getOperationId() {
		return operationId;
	}

	private final String id;
	private final String type;
	private final List<RowEventListener> rowEventListeners;
	private final UUID operationId;
	
	public RowResourceArguments(String id, String type, List<RowEventListener> rowEventListeners, UUID operationId){
		this.id = id;
		this.type = type;
		this.rowEventListeners = rowEventListeners;
		this.operationId = operationId;
	}

}
