/*
 * Builds a progress report for each operation recorded in the _GGC_OPERATIONS_MONITOR region. For
 * each operation it scans the whole _GGC_STATISTICS_MONITOR region and sums rows and bytes from
 * the entries whose composite key carries that operation's UUID. It then pairs the totals with the
 * operation's stored value. The list of ListGpdbOperationsResult objects is sent as one final
 * result.
 */
package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.monitor.GGCOperationsRegionValue;
import io.pivotal.gemfire.gpdb.monitor.GGCStatisticsCompositeKey;
import io.pivotal.gemfire.gpdb.monitor.GGCStatisticsRegionValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.EntryDestroyedException;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.execute.Function;
import org.apache.geode.cache.execute.FunctionContext;
import org.apache.geode.internal.InternalEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ListOperationsFunction implements Function, InternalEntity {
  private static final long serialVersionUID = 1L;

  private static final Logger log = LogManager.getLogger();

  public static final String ID = ListOperationsFunction.class.getName();

  @Override
  public void execute(FunctionContext functionContext) {
    List<ListGpdbOperationsResult> resultList = new ArrayList<>();

    Cache cache = functionContext.getCache();

    @SuppressWarnings("rawtypes")
    Region operationRegion = cache.getRegion("_GGC_OPERATIONS_MONITOR");
    @SuppressWarnings("unchecked")
    Set<Map.Entry<UUID, GGCOperationsRegionValue>> operationEntries = operationRegion.entrySet();
    // Each operation costs one full pass over the statistics region; with 3 operations and 100
    // statistics entries, the inner loop reads 300 entries.
    for (Map.Entry<UUID, GGCOperationsRegionValue> operationEntry : operationEntries) {
    	try {
    		// Totals restart at zero for each operation, so an operation with no statistics
    		// entries is still listed, with 0 rows and 0 bytes.
    		long rowsProcessed = 0L;
    		long bytesProcessed = 0L;
    		
    		final UUID operationId = operationEntry.getKey();
    		
			@SuppressWarnings("rawtypes")
		    Region statisticsRegion = cache.getRegion("_GGC_STATISTICS_MONITOR");
		    @SuppressWarnings("unchecked")
		    Set<Map.Entry<GGCStatisticsCompositeKey, GGCStatisticsRegionValue>> statisticsEntries = statisticsRegion.entrySet();
		    for (Map.Entry<GGCStatisticsCompositeKey, GGCStatisticsRegionValue> statisticsEntry : statisticsEntries) {
		    	// Each entry whose key holds the same operation UUID adds to the totals; two
		    	// matching entries with 10 and 5 rows give 15 rows.
		    	if (statisticsEntry.getKey().getOperationId().compareTo(operationId) == 0) {
		    		rowsProcessed += statisticsEntry.getValue().getRowsProcessed();
		    		bytesProcessed += statisticsEntry.getValue().getBytesProcessed();
		    	}
		    }

    		resultList.add(new ListGpdbOperationsResult(operationId, operationEntry.getValue(), rowsProcessed, bytesProcessed));
    	} catch (EntryDestroyedException e) {
    		// Entry was destroyed while iterating, skip the entry
    	}
    }
    functionContext.getResultSender().lastResult(resultList);
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public boolean optimizeForWrite() {
    return true;
  }

  @Override
  public boolean isHA() {
    return false;
  }
}
