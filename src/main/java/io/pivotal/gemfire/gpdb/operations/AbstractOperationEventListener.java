/*
 * Gives empty bodies for all six OperationEventListener callbacks, so a listener subclass
 * overrides only the events it handles and silently ignores the rest.
 */
package io.pivotal.gemfire.gpdb.operations;

import io.pivotal.gemfire.gpdb.config.Type;

import java.sql.Connection;

public abstract class AbstractOperationEventListener implements OperationEventListener
{
	private static final long serialVersionUID = 1L;

	@Override
	public void onBeforeType(Operation operation, String id, Type<?> type)
	{

	}

	@Override
	public void onAfterType(Operation operation, String id, Type<?> type)
	{

	}

	@Override
	public void onBeforeCommit(Operation operation, String id, Connection conn)
	{

	}

	@Override
	public void onAfterCommit(Operation operation, String id, Connection conn)
	{
	}

	/**
	 * Both external-table callbacks receive the external table's name and the connection; these
	 * defaults ignore them.
	 */
	@Override
	public void onAfterExternalTable(Operation operation, String id, Type<?> type, Connection conn, String externalTable)
	{
	}

	@Override
	public void onBeforeExternalTable(Operation operation, String id, Type<?> type, Connection conn, String externalTable)
	{
	}
}
