/*
 * Publishes a single-use, read-only gpfdist resource over this member's primary data of a mapped
 * region, run as a region function. The mapped type from GpdbStoreManager builds a RowProducer
 * over the local primary data only. The listeners from the arguments are attached, and the
 * producer is registered with gpfdist under the argument id. The URI gpfdist returns is sent back
 * as the function's only result.
 */
package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.config.GpdbStoreManager;
import io.pivotal.gemfire.gpdb.config.Store;
import io.pivotal.gemfire.gpdb.config.Type;
import io.pivotal.gemfire.gpdb.gpfdist.Gpfdist;
import io.pivotal.gemfire.gpdb.gpfdist.RowEventListener;
import io.pivotal.gemfire.gpdb.gpfdist.RowProducer;
import io.pivotal.gemfire.gpdb.gpfdist.SingleUseReadOnlyResource;
import io.pivotal.gemfire.gpdb.util.RegionFunctionAdapter;
import io.pivotal.gemfire.gpdb.util.RowResourceArguments;

import java.net.URI;

import org.apache.geode.cache.Region;
import org.apache.geode.cache.execute.RegionFunctionContext;
import org.apache.geode.cache.partition.PartitionRegionHelper;
import org.apache.geode.internal.InternalEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CreateRowProducerResourceFunction extends RegionFunctionAdapter implements InternalEntity {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager.getLogger();
	public static final String ID = CreateRowProducerResourceFunction.class.getName();

	@Override
	public void execute(RegionFunctionContext context) {
		Region<?, ?> region = context.getDataSet();
		Store store = GpdbStoreManager.INSTANCE.getStore(region);
		RowResourceArguments args = (RowResourceArguments) context.getArguments();
		Type<?> type = store.getType();
		// Only primary buckets held here are read, so redundant copies on other members do not
		// produce the same entries twice.
		Region<?, ?> localPrimaryData = PartitionRegionHelper.getLocalPrimaryData(region);
		RowProducer rowProducer = type.getRowProducer(localPrimaryData, args.getOperationId());
		// Listeners are attached before the resource is published, so they are in place before
		// gpfdist can pull any row.
		for(RowEventListener rowEventListener : args.getRowEventListeners()) {
			rowProducer.addListener(rowEventListener);
		}
		URI uri = Gpfdist.getInstance().addResource(args.getId(), new SingleUseReadOnlyResource(rowProducer));

		context.getResultSender().lastResult(uri);

		if(log.isDebugEnabled()) {
			log.debug("Created resource: id={}, type={}, data={}, uri={}", args.getId(), type, localPrimaryData, uri);
		}
	}

	@Override
	public boolean isHA() {
		return false;
	}

	@Override
	public boolean optimizeForWrite() {
		// Returning true routes the function to the members holding primary buckets, which matches
		// the primary-only read above.
		return true;
	}

	@Override
	public String getId() {
		return ID;
	}
}
