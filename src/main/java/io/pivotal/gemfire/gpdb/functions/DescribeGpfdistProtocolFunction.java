/*
 * Runs on a member to report the gpfdist endpoint settings held by the Gpfdist singleton. It takes
 * the instance, copies its settings into a DescribeGpfdistProtocolResult and sends that object as
 * the single, final result, logging it when debug is on.
 */
package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.gpfdist.Gpfdist;

import org.apache.geode.cache.execute.Function;
import org.apache.geode.cache.execute.FunctionContext;
import org.apache.geode.internal.InternalEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unchecked")
public class DescribeGpfdistProtocolFunction implements Function, InternalEntity
{
	private static final long serialVersionUID = 1L;

	private static final Logger log = LogManager.getLogger();

	public static final String ID = DescribeGpfdistProtocolFunction.class.getName();

	public DescribeGpfdistProtocolFunction()
	{
	}

	@Override
	public void execute(FunctionContext functionContext)
	{
		final Gpfdist gpfdist = Gpfdist.getInstance(false);
		// The result copies every value in its constructor, so what is sent is a snapshot of the
		// instance at this moment, not a live view.
		DescribeGpfdistProtocolResult result = new DescribeGpfdistProtocolResult(gpfdist);
		functionContext.getResultSender().lastResult(result);
		if (log.isDebugEnabled())
		{
			log.debug("DescribeGpfdistProtocolFunction returns {}", result);
		}
	}

	@Override
	public String getId()
	{
		return ID;
	}

	@Override
	public boolean optimizeForWrite()
	{
		return true;
	}

	@Override
	public boolean isHA()
	{
		return false;
	}
}
