/*
 * Turns each decoded row, built as a writable PDX instance from a template, into a region entry
 * keyed by its resolved id fields. Rows collect in a map until their summed size reaches 512 KiB.
 * A copy of that batch is then submitted to a one-thread executor that calls region.putAll.
 * finalizeInstanceConsumption must run once, after all rows: it submits the remainder, shuts the
 * executor down, waits up to 200 seconds and rethrows the cause of any failed batch. After that
 * the consumer cannot accept more work.
 */
package io.pivotal.gemfire.gpdb.gpfdist;

import io.pivotal.gemfire.gpdb.config.Field;
import io.pivotal.gemfire.gpdb.config.Type;
import io.pivotal.gemfire.gpdb.config.TypePdx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.Region;
import org.apache.geode.pdx.PdxFieldDoesNotExistException;
import org.apache.geode.pdx.PdxInstance;
import org.apache.geode.pdx.WritablePdxInstance;
import org.apache.geode.pdx.internal.PdxField;
import org.apache.geode.pdx.internal.PdxType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Glue between GemFire and GPDB writable external tables.
 */
public class PdxRowConsumer extends AbstractPdxRowConsumer {
    
	public static final int EXECUTOR_SERVICE_TIMEOUT = 200; // in seconds
	private final Type<PdxInstance> type;
	private final PdxType pdxType;
	private PdxInstance pdxTemplate;
	ThreadPoolExecutor executorService;
	/**
	 * Compared against the summed instanceSize values, 512 * 1024 = 524288.
	 */
	private static final int BUFFER_SIZE = 512*1024;
	/**
	 * Serves as both the pool size and the queue capacity, so at most one batch is being written
	 * while one more waits.
	 */
	private int IMPORT_THREAD_COUNT = 1;
	/**
	 * Keyed by id, so a repeated key within a batch keeps only the later row while bufferSize
	 * still counts both. For example, two 100-size rows with the same key leave one entry and a
	 * bufferSize of 200.
	 */
	private HashMap<Object, WritablePdxInstance> buffer;
	private int bufferSize;
	private final List<Future<?>> batches = new ArrayList<>();


	
	/**
	 * ThreadPoolExecutor hands tasks to its queue through offer. Making offer block with put
	 * stalls the submitting reader thread while the queue is full, instead of the executor
	 * rejecting the batch.
	 */
	private class LimitedBlockingQueue extends LinkedBlockingQueue<java.lang.Runnable> {

		private static final long serialVersionUID = 1L;

		public LimitedBlockingQueue(int capacity) {
			super(capacity);
		}

		public boolean offer(java.lang.Runnable e) {
			try {
				put(e);
				return true;
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				log.error(e1.getMessage(), e1);
				// Returning false makes the executor treat the task as rejected, so an interrupted
				// submit fails rather than silently dropping the batch.
				return false;
			}
		}
	};
	
	
	private Region region;
	
	public PdxRowConsumer(Region<Object, PdxInstance> region, TypePdx type, UUID operationId) {
		this(LogManager.getLogger(), region, type, operationId);
	}

	protected PdxRowConsumer(Logger log, Region<Object, PdxInstance> region, TypePdx type, UUID operationId) {
		super(log, type.getResolvedFields().getFields(), operationId);

		this.type = type;
		this.pdxType = type.getResolvedPdxType();
		this.pdxTemplate = type.getResolvedPdxTemplate();
		this.buffer = new HashMap<Object, WritablePdxInstance>();
		this.bufferSize = 0;
		this.region = region;
		this.executorService = new ThreadPoolExecutor(IMPORT_THREAD_COUNT, IMPORT_THREAD_COUNT, 0L,
				TimeUnit.MILLISECONDS, new LimitedBlockingQueue(IMPORT_THREAD_COUNT));

	}


	protected WritablePdxInstance createInstance() {
		// Every row starts as a fresh writable copy of the resolved template.
		return pdxTemplate.createWriter();
	}


	protected void consumeInstance(final WritablePdxInstance instance, int instanceSize) {
		// With several id fields the key is a map of field name to value, compared by content.
		// With one id field the key is the bare value. With none, every row fails.
		final Object key;
		// resolve Id
		if (type.getResolvedIdFields().size() > 1) {
			// composite key
			HashMap<String, Object> compositeKey = new HashMap<String, Object>(type.getResolvedIdFields().size());
			for (Field field : type.getResolvedIdFields()) {
				compositeKey.put(field.getName(), instance.getField(field.getName()));
			}
			key = compositeKey;
		} else if (type.getResolvedIdFields().size() == 1) {
			// single key
			key = instance.getField(type.getResolvedIdFields().get(0).getName());
		} else {
			throw new PdxFieldDoesNotExistException("Cannot resolve Id fields. Please make sure <gpdb:id> element in cache.xml is mapped to at least one field.");
		}

		if (debugEnabled) {
			log.debug("writeInstance: key={}, instance={}", key, instance);
		}

		buffer.put(key, instance);
		bufferSize += instanceSize;
		// check if buffer is full
		if (bufferSize < BUFFER_SIZE) {
			return;
		}
		// A copy is needed because the shared buffer is cleared and refilled while the submitted
		// batch may still be running.
		final Map<Object, WritablePdxInstance> copy = new HashMap<Object, WritablePdxInstance>(buffer);
		
		// May block here, through LimitedBlockingQueue, until the executor has room. The future is
		// kept so finalizeInstanceConsumption can surface the batch's failure.
		batches.add(executorService.submit(() -> region.putAll(copy)));

		// clear buffer
		buffer.clear();
		bufferSize = 0;
	}


	protected void finalizeInstanceConsumption() {
		// The remainder goes through the executor too: its one thread writes the batches in the
		// order they were read, so an earlier row never overwrites a later one with the same key.
		if (!buffer.isEmpty()) {
			batches.add(executorService.submit(() -> region.putAll(buffer)));
		}
		
		// Queued batches still run, but no new ones are accepted.
		executorService.shutdown();

		try {
			executorService.awaitTermination(EXECUTOR_SERVICE_TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			log.debug("Failed waiting for import threads to finish due to interrupt: " + e.getMessage(), e);
		}
		
		// Also reached when the wait above was interrupted before every batch finished.
		if (!executorService.isTerminated()) {
			String errorMessage = "Failed to finish loading data into GemFire region.";
			log.error(String.format("Executor service failed to terminate in %d seconds; %s",
					EXECUTOR_SERVICE_TIMEOUT, errorMessage));
			throw new RuntimeException(errorMessage);
		}

		// A batch that failed fails the load with its cause.
		for (Future<?> batch : batches) {
			try {
				// Every task has finished by this point, so get returns at once with the result or
				// the failure.
				batch.get();
			} catch (ExecutionException e) {
				throw new RuntimeException(e.getCause());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			}
		}
	}

	protected PdxField getPdxField(String fieldName) {
		// Looks up a field's definition by name in the resolved PDX type, the same type the
		// template instances come from.
		return pdxType.getPdxField(fieldName);
	}
}
