/*
 * Runs a GPDB operation on a member for a CLI command. The caller packs an OperationFactory and an
 * operation configuration into Arguments. On each member, execution looks up the region by the
 * configured path, finds its store in GpdbStoreManager and lets the factory build the Operation.
 * It then attaches the store and every configured operation and row event listener before
 * executing. The member name is returned together with either the operation's result or its
 * OperationException.
 */
package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.config.GpdbStoreManager;
import io.pivotal.gemfire.gpdb.config.Store;
import io.pivotal.gemfire.gpdb.gpfdist.RowEventListener;
import io.pivotal.gemfire.gpdb.operationevents.OperationEventListener;
import io.pivotal.gemfire.gpdb.operations.Operation;
import io.pivotal.gemfire.gpdb.operations.OperationException;
import io.pivotal.gemfire.gpdb.operations.OperationFactory;
import io.pivotal.gemfire.gpdb.service.AbstractOperationConfiguration;

import java.io.Serializable;

import org.apache.geode.cache.Region;
import org.apache.geode.cache.execute.FunctionContext;
import org.apache.geode.cache.execute.FunctionException;
import org.apache.geode.internal.cache.GemFireCacheImpl;
import org.apache.geode.management.cli.CliFunction;
import org.apache.geode.management.internal.functions.CliFunctionResult;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OperationFunction extends CliFunction
{
	private static final long serialVersionUID = 1L;

	private static final Logger log = LogManager.getLogger();

	public static final String ID = OperationFunction.class.getName();

	public OperationFunction()
	{
	}

	public CliFunctionResult executeFunction(FunctionContext context)
	{
		Arguments arguments = (Arguments) context.getArguments();
		AbstractOperationConfiguration configuration = arguments.configuration;

		// If this lookup finds no region, the error message below falls back to the configured
		// path.
		Region region = GemFireCacheImpl.getInstance().getRegion(configuration.getRegionPath());

		Store store = GpdbStoreManager.INSTANCE.getStore(region);
		// A missing mapping is thrown as a FunctionException, while operation failures come back
		// as results.
		if (store == null)
		{
			throw new FunctionException("GPDB mapping is not configured for region "
					+ (region == null ? configuration.getRegionPath() : region.getName()));
		}

		log.debug("execute: operationFactory={}", arguments.operationFactory);
		Operation operation = arguments.operationFactory.createOperation(configuration);
		// The store and all listeners must be attached before execute runs, so the operation can
		// use the store and report events from its start.
		operation.setStore(store);

		for (OperationEventListener listener : configuration.getOperationEventListeners())
		{
			operation.addOperationEventListener(listener);
		}

		for (RowEventListener listener : configuration.getRowEventListeners())
		{
			operation.addRowEventListener(listener);
		}

		try
		{
			operation.execute();
		}
		catch (OperationException e)
		{
			// Only an OperationException becomes a result for this member; other exceptions
			// propagate out of the function.
			return new CliFunctionResult(context.getMemberName(), e);
		}

		return new CliFunctionResult(context.getMemberName(), operation.getResult());
	}

	@Override
	public boolean isHA()
	{
		return false;
	}

	@Override
	public String getId()
	{
		return ID;
	}

	public static Arguments arguments(OperationFactory operationFactory, AbstractOperationConfiguration operationConfiguration)
	{
		return new Arguments(operationFactory, operationConfiguration);
	}

	@Override
	public boolean optimizeForWrite()
	{
		return true;
	}

	/**
	 * Serializable carrier for the factory and configuration sent to each member. Both fields are
	 * non-transient, so their objects must be serializable as well.
	 */
	public static class Arguments implements Serializable
	{
		private static final long serialVersionUID = 2L;

		private final OperationFactory operationFactory;
		private final AbstractOperationConfiguration configuration;

		public Arguments(OperationFactory operationFactory, AbstractOperationConfiguration configuration)
		{
			this.operationFactory = operationFactory;
			this.configuration = configuration;
		}

		public AbstractOperationConfiguration getConfiguration()
		{
			return configuration;
		}
	}
}
