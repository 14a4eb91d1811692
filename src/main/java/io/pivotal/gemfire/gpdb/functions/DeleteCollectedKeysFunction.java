/*
 * Deletes a batch of keys, gathered earlier under a string ID, from this member's primary data of
 * a partitioned region. The keys come from CollectedKeys and are removed inside a cache
 * transaction. The collection is emptied and dropped before commit, and the key count is sent
 * back.
 */
package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.util.CollectedKeys;
import io.pivotal.gemfire.gpdb.util.RegionFunctionAdapter;

import java.io.Serializable;
import java.util.Collection;

import org.apache.geode.cache.CacheTransactionManager;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.execute.Function;
import org.apache.geode.cache.execute.RegionFunctionContext;
import org.apache.geode.cache.partition.PartitionRegionHelper;
import org.apache.geode.internal.InternalEntity;
import org.apache.geode.internal.cache.AbstractRegion;
import org.apache.geode.internal.cache.InternalCache;

public class DeleteCollectedKeysFunction extends RegionFunctionAdapter implements Function, InternalEntity, Serializable {

    private static final long serialVersionUID = 4474232357842803863L;

    public final static String ID = DeleteCollectedKeysFunction.class.getName();

    /**
	 * Removes the keys collected under the given ID from the local primary data
	 * in a transaction and returns how many keys were collected.
	 */
	@SuppressWarnings("unchecked")
	@Override
    public void execute(RegionFunctionContext context) {
        AbstractRegion rawRegion = (AbstractRegion) context.getDataSet();
        InternalCache cache = rawRegion.getCache();
        // Restricting to local primary buckets means removeAll affects only entries this member
        // holds as primary.
        Region<Object, Object> localRegion = (Region<Object, Object>) PartitionRegionHelper.getLocalPrimaryData(rawRegion);
        String id = (String) context.getArguments();
        CacheTransactionManager tx = cache.getCacheTransactionManager();
        tx.begin();
        int keyCount;
        try {
            Collection<Object> keys = CollectedKeys.getKeys(id);
            // Size is read before clear() empties the collection, so keys already absent from the
            // region are still counted.
            keyCount = keys.size();
            localRegion.removeAll(keys);
            keys.clear();
            CollectedKeys.removeKeys(id);
            tx.commit();
        } finally {
            // A failure before the commit leaves no transaction open on this thread.
            if (tx.exists()) {
                tx.rollback();
            }
        }
        // Reached only after a successful commit, since any exception skips sending a result.
        context.getResultSender().lastResult(keyCount);
    }

	@Override
	public boolean isHA() {
		// Returning false means Geode does not re-execute the function after a member failure.
		return false;
	}

	@Override
	public String getId() {
		return ID;
	}

}
