package io.pivotal.gemfire.gpdb.gpfdist;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reference-counted wrapper: each open needs a matching close, and the last close shuts the
 * wrapped producer.
 */
public class SharedRowProducer implements RowProducer
{
  private final AtomicReference<RowProducer> atomicRowProducer;

  private final AtomicInteger count;

  private final CopyOnWriteArrayList<RowEventListener> listeners;
  
  public SharedRowProducer(RowProducer rowProducer)
  {
    this.count = new AtomicInteger(0);
    this.atomicRowProducer = new AtomicReference<>(rowProducer);
    this.listeners = new CopyOnWriteArrayList<RowEventListener>();
  }

  public void open()
  {
    count.incrementAndGet();
  }

  @Override
  public void close()
  {
    // A close without an earlier open drives the count below zero, so the producer is never
    // closed.
    if (0 == count.decrementAndGet())
    {
      // getAndSet lets only one caller close the producer.
      RowProducer rowProducer = atomicRowProducer.getAndSet(null);

      if (null != rowProducer)
      {
        rowProducer.close();
      }
    }
  }

  @Override
  public int produce(Writer buffer) throws IOException, InterruptedException
  {
    RowProducer rowProducer = atomicRowProducer.get();

    if (null == rowProducer)
    {
      // After the final close, produce and getRowCount report 0.
      return 0;
    }

    return rowProducer.produce(buffer);
  }

  @Override
  public int getRowCount()
  {
    RowProducer rowProducer = atomicRowProducer.get();

    if (null == rowProducer)
    {
      return 0;
    }

    return rowProducer.getRowCount();
  }
  
  @Override
  public final void addListener(RowEventListener listener)
  {
    if(null != listener && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }
  
}
