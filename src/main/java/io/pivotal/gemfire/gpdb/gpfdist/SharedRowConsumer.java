package io.pivotal.gemfire.gpdb.gpfdist;

import java.io.IOException;
import java.io.Reader;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;

/**
 * A SharedRowConsumer wraps a specific RowConsumer and delegates to that
 * consumer. If no consumer is set, a warning is logged and nothing is consumed.
 */
public class SharedRowConsumer implements RowConsumer
{
	/**
	 * Read on every consume call, so the consumer it holds decides where rows go; if it holds
	 * null, consume logs a warning and returns 0.
	 */
	private final AtomicReference<RowConsumer> atomicRowConsumer;
	private final AtomicInteger count = new AtomicInteger(0);

	public SharedRowConsumer(RowConsumer rowConsumer)
	{
		atomicRowConsumer = new AtomicReference<>(rowConsumer);
	}

	/**
	 * No-op
	 */
	public void open()
	{
	}

	/**
	 * No-op
	 */
	@Override
	public void close()
	{
	}

	/**
	 * Delegate to consumer set with a constructor
	 */
	@Override
	public int consume(Reader in) throws IOException, InterruptedException
	{
		// Read once, so the null check and the delegation use the same consumer.
		RowConsumer rowConsumer = atomicRowConsumer.get();
		if (null == rowConsumer) {
			LogManager.getLogger().warn("No writer!!");
			return 0;
		}
		return rowConsumer.consume(in);
	}

	/**
	 * Delegate to consumer set with a constructor
	 */
	@Override
	public void addListener(RowEventListener listener)
	{
		RowConsumer rowConsumer = atomicRowConsumer.get();
		if (null != rowConsumer) {
			rowConsumer.addListener(listener);
		}
	}

}
