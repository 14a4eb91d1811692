package io.pivotal.gemfire.gpdb.gpfdist;

import io.pivotal.gemfire.gpdb.config.Field;
import io.pivotal.gemfire.gpdb.config.TypePdx;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.geode.cache.Region;
import org.apache.geode.pdx.PdxInstance;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Gemfire PdxInstance-based {@link io.pivotal.gemfire.gpdb.gpfdist.RowProducer}.
 *
 * @param <K> Region entry key type
 */
public final class PdxRowProducer<K> extends AbstractRowProducer<K, PdxInstance> {

    /**
     * Gemfire region
     */
    private final Region<K, PdxInstance> region;

    /**
     * Region keys
     */
    private final Queue<K> keys;
    /**
     * This snapshot of the starting keys survives the draining and clearing of the queue, so
     * getKeys still returns every key.
     */
    private final Set<K> originalKeys;

    /**
     * Constructor. Makes a copy of the underlying Gemfire region keyset.
     *
     * @param region    The Gemfire Region
     * @param type      Type metadata
     * @param operationId Unique Id for the operation
     */
    public PdxRowProducer(final Region<K, PdxInstance> region, final TypePdx type, final UUID operationId) {
        // The queue copies the key set at construction, so keys added to the region later are not
        // exported. ConcurrentLinkedQueue lets several threads poll the same queue.
        this(LogManager.getLogger(), region, new ConcurrentLinkedQueue<>(region.keySet()), type, operationId);
    }

    /**
     * Constructor.
     *
     * @param log       Log4j2 Logger
     * @param region    The Gemfire Region
     * @param keys      Queue of region keys
     * @param type      Type metadata
     * @param operationId Unique Id for the operation
     */
    public PdxRowProducer(final Logger log, final Region<K, PdxInstance> region, final Queue<K> keys, final TypePdx type, final UUID operationId) {
        super(log, type, operationId);

        this.region = region;
        this.keys = keys;
        // The copy is taken before any poll, so it holds every starting key.
        this.originalKeys = new HashSet<>(keys);
    }

    /**
     * Returns the next available region key.
     *
     * @return A region key or null
     */
    @Override
    protected final K next() {

        // poll() returns null once the queue is empty.
        return this.keys.poll();
    }

    /**
     * Returns the PdxInstance instance associated with a region key.
     *
     * @param entry A region key
     * @return The PdxInstance
     */
    @Override
    protected PdxInstance getObject(final K entry) {

        // This returns null if the entry was removed after the key snapshot was taken.
        return this.region.get(entry);
    }

    /**
     * Returns true if the PdxInstance is null.
     *
     * @param entry   A region key.
     * @param context The current PdxInstance
     * @return True/false if the PdxInstance is null
     */
    @Override
    protected boolean filter(final K entry, final PdxInstance context) {

        // True only for keys whose value was null at lookup time.
        return (null == context);
    }

    /**
     * Returns a column value from a PdxInstance.
     *
     * @param entry   A region key
     * @param context The current PdxInstance
     * @param field   The column to retrieve
     * @return The column value
     */
    @Override
    protected Object getValue(final K entry, final PdxInstance context, final Field field) {
        if (null == context) {
            return null;
        }
        return context.getField(field.getName());
    }


    /**
     * Close and clear the region keys.
     */
    @Override
    public void close() {
        // Only the pending keys are cleared; the set returned by getKeys is unaffected.
        this.keys.clear();
        super.close();
    }

    /**
     * Returns the original region keys.
     * @return set of original keys
     */
    public Set<K> getKeys() {
        return originalKeys;
    }
}
