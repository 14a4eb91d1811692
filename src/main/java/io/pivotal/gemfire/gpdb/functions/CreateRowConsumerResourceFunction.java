/*
 * Publishes a write-only gpfdist resource for a mapped region, run as a region function. It
 * fetches the region's mapped type from GpdbStoreManager, registers a Resource with gpfdist under
 * the id from the arguments, and sends back the URI gpfdist returns. Each time gpfdist asks the
 * resource for a consumer, a new PdxRowConsumer is built for the region, type and operation id,
 * with every listener from the arguments attached. Asking it for a producer throws
 * UnsupportedOperationException.
 */
package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.config.GpdbStoreManager;
import io.pivotal.gemfire.gpdb.config.Type;
import io.pivotal.gemfire.gpdb.config.TypePdx;
import io.pivotal.gemfire.gpdb.gpfdist.Gpfdist;
import io.pivotal.gemfire.gpdb.gpfdist.PdxRowConsumer;
import io.pivotal.gemfire.gpdb.gpfdist.Resource;
import io.pivotal.gemfire.gpdb.gpfdist.RowConsumer;
import io.pivotal.gemfire.gpdb.gpfdist.RowEventListener;
import io.pivotal.gemfire.gpdb.gpfdist.RowProducer;
import io.pivotal.gemfire.gpdb.util.RegionFunctionAdapter;
import io.pivotal.gemfire.gpdb.util.RowResourceArguments;

import java.net.URI;

import org.apache.geode.cache.Region;
import org.apache.geode.cache.execute.RegionFunctionContext;
import org.apache.geode.internal.InternalEntity;
import org.apache.geode.logging.internal.log4j.api.LogService;
import org.apache.geode.pdx.PdxInstance;
import org.apache.logging.log4j.Logger;

public class CreateRowConsumerResourceFunction extends RegionFunctionAdapter implements InternalEntity {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LogService.getLogger();
	public static final String ID = CreateRowConsumerResourceFunction.class.getName();

	@SuppressWarnings("unchecked")
	@Override
	public void execute(RegionFunctionContext context) {
		Region<Object, PdxInstance> region = context.getDataSet();
		RowResourceArguments args = (RowResourceArguments) context.getArguments();
		// The region must already be mapped; if getStore finds no store, calling getType on it
		// throws NullPointerException.
		Type<?> type = GpdbStoreManager.INSTANCE.getStore(region).getType();
		URI uri = Gpfdist.getInstance().addResource(args.getId(), new Resource() {
			@Override
			public RowConsumer createRowConsumer() {
				// The consumer is made on demand rather than when the resource is added, and the
				// cast requires the region's type to be a TypePdx.
				RowConsumer pdxRowConsumer = new PdxRowConsumer(region, (TypePdx) type, args.getOperationId());
				for(RowEventListener rowEventListener : args.getRowEventListeners()) {
					pdxRowConsumer.addListener(rowEventListener);
				}
				return pdxRowConsumer;
			}

			@Override
			public RowProducer createRowProducer() {
				throw new UnsupportedOperationException();
			}
		});
		// The URI is this member's only result; the debug line is written after it has been sent.
		context.getResultSender().lastResult(uri);
		if (log.isDebugEnabled()) {
			log.debug("Ready for write sync {}.", args.getId());
		}
	}

	@Override
	public boolean isHA() {
		return false;
	}

	@Override
	public boolean optimizeForWrite() {
		// Returning true routes the function to members that hold primary buckets of the region.
		return true;
	}

	@Override
	public String getId() {
		return ID;
	}
}
