/*
 * Runs one incremental pass over a batch of queued cache events. setEvents stores the batch, and
 * doExecute then reduces it to one event per key. For each configured type, it wraps those events
 * in a row producer, publishes the producer as a single-use gpfdist resource, and hands both to
 * the subclass's doIncremental. setEvents must be called before execution. Each type's resource is
 * removed when that type finishes, even if doIncremental throws, but in that case the after-type
 * event is not fired and later types are not processed.
 */
package io.pivotal.gemfire.gpdb.operations;

import com.gemstone.gemfire.cache.asyncqueue.AsyncEvent;

import io.pivotal.gemfire.gpdb.DeletableRowProducer;
import io.pivotal.gemfire.gpdb.OperationException;
import io.pivotal.gemfire.gpdb.config.Type;
import io.pivotal.gemfire.gpdb.gpfdist.Gpfdist;
import io.pivotal.gemfire.gpdb.gpfdist.RowProducer;
import io.pivotal.gemfire.gpdb.gpfdist.SingleUseReadOnlyResource;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Base class for operations that process a batch of queued events per type,
 * exposing each type's rows through a gpfdist resource.
 */
public abstract class AbstractIncrementalOperation extends OperationBase implements IncrementalOperation<AsyncEvent<Object, ?>>
{
	/**
	 * Stays null until setEvents is called; getUniqueEvents treats later entries as winning over
	 * earlier ones for the same key.
	 */
	protected List<AsyncEvent<Object, ?>> events;

	public AbstractIncrementalOperation(Logger log)
	{
		super(log);
	}

	protected abstract void doIncremental(int eventsCount, Type<?> type, DeletableRowProducer rowProducer, Resources resources) throws SQLException, Exception;

	@Override
	public void setEvents(List<AsyncEvent<Object, ?>> events) throws OperationException
	{
		this.events = events;
	}

	@SuppressWarnings("resource")
	@Override
	protected void doExecute() throws Exception
	{

		ConcurrentLinkedQueue<AsyncEvent<Object, ?>> uniqueEvents = getUniqueEvents(events);
		// The deduplicated count, which subclasses compare against the rows actually read and
		// copied.
		int eventsCount = uniqueEvents.size();
		for (Type<?> type : store.getTypes().getTypes()) {
			fireBeforeType(txId, type);
			DeletableRowProducer rowProducer = type.getDeletableRowProducer(uniqueEvents);
			// Closing the resource at the end of each iteration unregisters it from gpfdist before
			// the next type registers its own resource under the same txId.
			try (Resources resources = createResource(txId, rowProducer)) {
				if (log.isDebugEnabled()) {
					log.debug("{} {} execute: resource {} ready", new Object[] { txId, stopWatch.elapsedTimeMillis(), resources });
				}
				doIncremental(eventsCount, type, rowProducer, resources);
			}
			fireAfterType(txId, type);
		}

	}

	/**
	 * Walks the list from its end so the last event for each key wins. For [A1, B1, A2] it visits
	 * A2, B1, A1, keeps A2 and B1, and returns them in that reversed order. An empty list yields
	 * an empty queue.
	 */
	protected ConcurrentLinkedQueue<AsyncEvent<Object, ?>> getUniqueEvents(List<AsyncEvent<Object, ?>> events)
	{
		int evictCount = 0;
		int evictFiltered = 0;
		ConcurrentLinkedQueue<AsyncEvent<Object, ?>> filtered = new ConcurrentLinkedQueue<>();
		HashSet<Object> visited = new HashSet<>();
		for (int i = events.size() - 1; i >= 0; i--) {
			AsyncEvent<Object, ?> event = events.get(i);
			com.gemstone.gemfire.cache.Operation operation = event.getOperation();
			// Evict and expire destroys are only counted for the debug line; they are kept or
			// dropped by key like any other event.
			if (operation == com.gemstone.gemfire.cache.Operation.EVICT_DESTROY || operation == com.gemstone.gemfire.cache.Operation.EXPIRE_DESTROY) {
				evictCount++;
			}
			Object key = event.getKey();
			/* Do not incur cost of an insert/update if we have already seen this key */
			if (visited.add(key)) {
				filtered.add(event);
			}
		}
		if (log.isDebugEnabled()) {
			log.printf(Level.DEBUG, "%s %s getUniqueEvents: Selected %,d events events out of %,d events. Discarded %,d of %,d evict/expire events.", txId, stopWatch.elapsedTimeMillis(), filtered.size(), events.size(), evictFiltered, evictCount);
		}
		return filtered;
	}

	protected Resources createResource(String id, RowProducer rowProducer)
	{
		// The anonymous subclass ties cleanup to try-with-resources: close removes the resource
		// from the same Gpfdist singleton, by name, that added it.
		return new Resources(id, Gpfdist.getInstance().addResource(id, new SingleUseReadOnlyResource(rowProducer))) {

			@Override
			public void close()
			{
				Gpfdist.getInstance().removeResource(getName());
			}
		};
	}

}
