/*
 * A Geode function that starts the stats logger on the process-wide Gpfdist instance when
 * executed. hasResult returns false, so callers get no result back. isHA returns false, so Geode
 * does not re-execute it after a member failure. It is registered and invoked under its class
 * name, and it ignores any declared properties.
 */
package io.pivotal.gemfire.gpdb.gpfdist;

import org.apache.geode.cache.Declarable;
import org.apache.geode.cache.execute.FunctionAdapter;
import org.apache.geode.cache.execute.FunctionContext;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StartStatsDumperFunction extends FunctionAdapter implements Declarable
{
	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager.getLogger();
	public static final String ID = StartStatsDumperFunction.class.getName();

	public void execute(FunctionContext context)
	{
		Gpfdist.getInstance().startStatsLogger();
	}

	@Override
	public boolean hasResult()
	{
		return false;
	}

	public boolean isHA()
	{
		return false;
	}

	@Override
	public String getId()
	{
		return ID;
	}

	public void init(Properties props)
	{
	}

}
