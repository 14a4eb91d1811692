/*
 * Tracks running operations and their progress in two cache regions: a replicated region maps each
 * operation id to its registered entry, and a partitioned region holds row and byte totals per
 * composite key. All shared state is static, so getInstance must run first because it binds the
 * region fields that every instance method reads. An operation is registered when it starts.
 * updateStatistics adds counts only while that id is registered. unregister then drops the
 * operation, sums and logs its statistics, and deletes them.
 */
package io.pivotal.gemfire.gpdb.monitor;

import io.pivotal.gemfire.gpdb.operations.OperationBase;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.DataPolicy;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionExistsException;
import org.apache.geode.internal.cache.xmlcache.RegionAttributesCreation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Allows to monitor and control running operations on each member.
 */
public class GGCMonitor {

  private static final Logger log = LogManager.getLogger();

  public static final String OPERATIONS_REGION_NAME = "_GGC_OPERATIONS_MONITOR";
  public static final String STATISTICS_REGION_NAME = "_GGC_STATISTICS_MONITOR";

  private static Cache cache;
  private static GGCMonitor INSTANCE;
  private static Region<UUID, GGCOperationsRegionValue> operationsRegion;
  private static Region<GGCStatisticsCompositeKey, GGCStatisticsRegionValue> statisticsRegion;

  private GGCMonitor() {}

  public static synchronized GGCMonitor getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new GGCMonitor();
    }

    // The cache is looked up again and the region fields are rebound on every call, not only when
    // the instance is first created.
    cache = CacheFactory.getAnyInstance();

    // If two callers race here, the RegionExistsException caught in the create methods covers a
    // region made elsewhere, and the lookup after it binds whichever region exists.
    if (cache.getRegion(OPERATIONS_REGION_NAME) == null)
      createOperationsRegion(cache);
    operationsRegion = cache.getRegion(OPERATIONS_REGION_NAME);

    if (cache.getRegion(STATISTICS_REGION_NAME) == null)
      createStatisticsRegion(cache);
    statisticsRegion = cache.getRegion(STATISTICS_REGION_NAME);

    return INSTANCE;
  }

  private static void createOperationsRegion(final Cache cache) {
    try {
      RegionAttributesCreation regionAttributesCreation = new RegionAttributesCreation();
      // Because the region is replicated, each member hosting it holds every registration, so
      // containsKey in updateStatistics can be answered locally.
      regionAttributesCreation.setDataPolicy(DataPolicy.REPLICATE);
      cache.createRegionFactory(regionAttributesCreation).create(OPERATIONS_REGION_NAME);
    } catch (RegionExistsException e) {
      log.debug(String.format("GGC system region %s already exist", OPERATIONS_REGION_NAME));
    }
  }

  private static void createStatisticsRegion(final Cache cache) {
    try {
      RegionAttributesCreation regionAttributesCreation = new RegionAttributesCreation();
      // The statistics region is partitioned, so its entries are spread across the members that
      // host it.
      regionAttributesCreation.setDataPolicy(DataPolicy.PARTITION);
      cache.createRegionFactory(regionAttributesCreation).create(STATISTICS_REGION_NAME);
    } catch (RegionExistsException e) {
      log.debug(String.format("GGC system region %s already exist", STATISTICS_REGION_NAME));
    }
  }

  public UUID generateOperationId() {
    return UUID.randomUUID();
  }

  /**
   * @param operationBase OperationBase that is registered as a running operation in the monitor
   */
  public void register(OperationBase operationBase) {
    log.debug("Registering operation with operation Id={}", operationBase.getOperationId());
    try {
      // A second register with the same operation id replaces the earlier entry.
      operationsRegion.put(operationBase.getOperationId(), operationBase.getGGCMonitorRegionEntry());
    } catch (Exception e) {
      throw new RuntimeException("Could not register operation: " + e.getMessage());
    }
  }

  /**
   * @param operationId UUID that is to be removed from all in-memory monitor regions
   */
  public void unregister(UUID operationId) {
    log.debug("Removing entries in Operations Region={} and Statistics Region={} with operation Id={}",
        OPERATIONS_REGION_NAME, STATISTICS_REGION_NAME, operationId);
    try {
      // The operation entry is removed before the statistics. Later updateStatistics calls then
      // skip this id, so no new counts arrive after the sum below.
      unregisterOperations(operationId);
      unregisterStatistics(operationId);
    } catch (Exception e) {
      throw new RuntimeException("Could not unregister operation '" + operationId + "'", e);
    }
  }

  private void unregisterOperations(final UUID operationId) {
    operationsRegion.remove(operationId);
  }

  private void unregisterStatistics(final UUID operationId) {
    // This scans every key in the statistics region to collect the ones that belong to this
    // operation.
    final Set<GGCStatisticsCompositeKey> keysForOperation = statisticsRegion.keySet().stream()
        .filter(key -> key.getOperationId().compareTo(operationId) == 0)
        .collect(Collectors.toSet());

    // For example, keys holding (10 rows, 400 bytes) and (5 rows, 100 bytes) log 15 rows (500
    // bytes).
    long statsBytesProcessed = 0;
    long statsRowsProcessed = 0;
    for (GGCStatisticsCompositeKey key : keysForOperation) {
      final GGCStatisticsRegionValue stats = statisticsRegion.get(key);
      // An entry removed between the key scan and this get returns null and is skipped.
      if (stats != null) {
        statsBytesProcessed += stats.getBytesProcessed();
        statsRowsProcessed += stats.getRowsProcessed();
      }
    }

    log.info("Operation '{}' processed {} rows ({} bytes)",
        operationId, statsRowsProcessed, statsBytesProcessed);

    statisticsRegion.removeAll(keysForOperation);
  }

  /**
   * rows and bytes are deltas added to the totals stored under compositeKey, not absolute values.
   */
  public void updateStatistics(final GGCStatisticsCompositeKey compositeKey, final long rows, final long bytes) {
    final UUID operationId = compositeKey.getOperationId();

    // With a null id, or an id not in the operations region, the call does nothing.
    if (operationId != null && //skip if no operationId
        operationsRegion.containsKey(operationId)) { //skip if no running  operationId

      GGCStatisticsRegionValue oldStats = statisticsRegion.get(compositeKey);
      if (oldStats == null) {
        // The first update for a key starts from zero. For example, update(5, 100) stores (5,
        // 100), and a later update(3, 50) stores (8, 150).
        oldStats = new GGCStatisticsRegionValue(0, 0);
      }

      statisticsRegion.put(compositeKey, oldStats.increment(rows, bytes));
      // An unregister that ran since the check above may have summed and removed the entries
      // already: this one is then removed too.
      if (!operationsRegion.containsKey(operationId)) {
        statisticsRegion.remove(compositeKey);
      }
    }
  }

}
