package io.pivotal.gemfire.gpdb.service;

import io.pivotal.gemfire.gpdb.functions.CancelOperationFunction;
import io.pivotal.gemfire.gpdb.functions.ExportOperationFunction;
import io.pivotal.gemfire.gpdb.functions.ImportOperationFunction;
import io.pivotal.gemfire.gpdb.functions.OperationFunction;
import io.pivotal.gemfire.gpdb.operations.ExportOperationFactory;
import io.pivotal.gemfire.gpdb.operations.ImportOperationFactory;
import io.pivotal.gemfire.gpdb.operations.OperationException;
import io.pivotal.gemfire.gpdb.util.ResultCollectorReducers;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.geode.cache.Region;
import org.apache.geode.cache.client.Pool;
import org.apache.geode.cache.execute.Execution;
import org.apache.geode.cache.execute.FunctionException;
import org.apache.geode.cache.execute.FunctionService;
import org.apache.geode.cache.execute.ResultCollector;
import org.apache.geode.internal.cache.GemFireCacheImpl;

/**
 * Defines the methods for initiating import/export operations on a GemFire
 * region and canceling in-progress operations.
 * 
 */

public class GpdbService {

  /**
   * Only static entry points, so it is never instantiated.
   */
  private GpdbService() {}

  /**
   * Exports a GemFire region to GPDB.
   * 
   * @param exportConfiguration describes the region and the export.
   * @return result of the successful operation.
   * @throws OperationException if any unrecoverable error occured.
   */
  public static ExportResult exportRegion(ExportConfiguration exportConfiguration) throws OperationException {
    try {
      Execution execution;
      // A client reaches a server through the region. A member runs the function on itself.
      if (GemFireCacheImpl.getInstance().isClient()) {
        Region region = GemFireCacheImpl.getInstance().getRegion(exportConfiguration.getRegionPath());
        // A single-key filter routes the function to one server
        Set<Integer> filter = Collections.singleton(0);
        execution = FunctionService.onRegion(region).withFilter(filter);
      } else {
        execution = FunctionService.onMember(GemFireCacheImpl.getInstance().getDistributedSystem().getDistributedMember());
      }
      ResultCollector<Object, List<Object>> results = execution.withArgs(OperationFunction.arguments(new ExportOperationFactory(), exportConfiguration)).execute(ExportOperationFunction.ID);
      // FunctionExceptions thrown while reducing the result are caught below too. So a Throwable
      // that the server returns as its result object reaches the caller unwrapped.
      return ResultCollectorReducers.extractExportResult(results);
    } catch (FunctionException e) {
      // Callers see the server's OperationException when there is one, not the function wrapper.
      throw buildException(e);
    }
  }

  /**
   * Imports to a GemFire region from GPDB.
   * 
   * @param importConfiguration describes the region and the import.
   * @return result of the successful operation.
   * @throws OperationException if any unrecoverable error occured.
   */
  public static ImportResult importRegion(ImportConfiguration importConfiguration) throws OperationException {
    try {
      Execution execution;
      if (GemFireCacheImpl.getInstance().isClient()) {
        // Same routing as exportRegion.
        Region region = GemFireCacheImpl.getInstance().getRegion(importConfiguration.getRegionPath());
        // A single-key filter routes the function to one server
        Set<Integer> filter = Collections.singleton(0);
        execution = FunctionService.onRegion(region).withFilter(filter);
      } else {
        execution = FunctionService.onMember(GemFireCacheImpl.getInstance().getDistributedSystem().getDistributedMember());
      }
      ResultCollector<Object, List<Object>> results = execution.withArgs(OperationFunction.arguments(new ImportOperationFactory(), importConfiguration)).execute(ImportOperationFunction.ID);
      return ResultCollectorReducers.extractImportResult(results);
    } catch (FunctionException e) {
      throw buildException(e);
    }
  }

  /**
   * Cancel an in-progress operation.
   * 
   * @param operationId identifies the operation to cancel.
   * @return true if a running operation was found and cancelled. False if no in-progress operation was found.
   * @throws OperationException if any unrecoverable error occured.
   */
  public static boolean cancelOperation(String operationId) throws OperationException {
    try {
      // Clients cancel on all servers of the default pool, members on themselves
      Pool pool = GemFireCacheImpl.getInstance().isClient() ? GemFireCacheImpl.getInstance().getDefaultPool() : null;
      Execution execution;
      if (pool == null) {
        execution = FunctionService.onMember(GemFireCacheImpl.getInstance().getDistributedSystem().getDistributedMember());
      } else {
        execution = FunctionService.onServers(pool);
      }
      ResultCollector<Object, List<Object>> results = execution.withArgs(operationId).execute(CancelOperationFunction.ID);
      // True if any server reports that it cancelled the operation.
      return ResultCollectorReducers.any(results);
    } catch (FunctionException e) {
      throw buildException(e);
    }
  }

  /**
   * Returns the cause as-is when it is already an OperationException. Otherwise it wraps the
   * cause, or the FunctionException itself when there is no cause.
   */
  private static OperationException buildException(FunctionException e) {
    Throwable cause = e.getCause();
    if (cause == null) {
      return new OperationException(e);
    }
    if (cause instanceof OperationException) {
      return (OperationException) cause;
    }
    return new OperationException(cause);
  }

}
