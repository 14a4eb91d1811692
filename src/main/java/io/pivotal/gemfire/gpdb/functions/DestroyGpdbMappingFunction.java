/*
 * Removes a region's GPDB mapping on one member, run as a CLI function whose argument is the
 * region name. It first checks GpdbStoreManager for the region and answers REGION_NOT_FOUND if it
 * is absent. Otherwise it removes the store from the manager, then strips the GpdbStoreCreation
 * extension and the GpdbCacheListener from the region. Each outcome is wrapped in a
 * CliFunctionResult that carries the member name and a DestroyGpdbMappingResult.
 */
package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.config.GpdbCacheListener;
import io.pivotal.gemfire.gpdb.config.GpdbStoreManager;
import io.pivotal.gemfire.gpdb.config.xml.GpdbStoreCreation;

import org.apache.geode.cache.CacheListener;
import org.apache.geode.cache.execute.FunctionContext;
import org.apache.geode.internal.cache.LocalRegion;
import org.apache.geode.internal.cache.extension.Extension;
import org.apache.geode.management.cli.CliFunction;
import org.apache.geode.management.internal.functions.CliFunctionResult;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DestroyGpdbMappingFunction extends CliFunction<DestroyGpdbMappingResult> {

  private static final long serialVersionUID = 1L;

  private static final Logger log = LogManager.getLogger();

  public static final String ID = DestroyGpdbMappingFunction.class.getName();

  @Override
  public CliFunctionResult executeFunction(FunctionContext functionContext) {
    String regionName = (String) functionContext.getArguments();
    String memberId = functionContext.getMemberName();
    LocalRegion region = (LocalRegion) functionContext.getCache().getRegion(regionName);

    // A missing mapping is reported as a result rather than thrown, so the command still gets one
    // answer from each member even when some members have no mapping.
    if (!GpdbStoreManager.INSTANCE.contains(region)) {
      log.error("Could not find mapping for region /" + region + " in member " + memberId);

      return new CliFunctionResult(memberId, new DestroyGpdbMappingResult(
          memberId, DestroyGpdbMappingResult.InnerResult.REGION_NOT_FOUND),
          "Could not find GPDB mapping for region " + regionName + ".");
    }

    GpdbStoreManager.INSTANCE.removeStore(region);
    log.debug("Successfully removed GPDB mapping for region /" + region);

    // The manager entry, the region extension and the cache listener are separate attachments, and
    // each is cleared so no part of the mapping stays on the region.
    removeStoreCreation(region);
    removeCacheListener(region);

    return new CliFunctionResult(memberId, new DestroyGpdbMappingResult(
        memberId, DestroyGpdbMappingResult.InnerResult.SUCCESS),
        "Destroyed mapping for region " + regionName);
  }

  private void removeStoreCreation(LocalRegion region) {
    // Returns right after the first GpdbStoreCreation is removed, so the list is not walked again
    // after it changes; only that one extension is removed.
    for (Extension extension : region.getExtensionPoint().getExtensions()) {
      if (extension instanceof GpdbStoreCreation) {
        region.getExtensionPoint().removeExtension(extension);
        return;
      }
    }
  }

  private void removeCacheListener(LocalRegion region) {
    // Same pattern as for extensions: only the first GpdbCacheListener found is removed, and the
    // loop ends at once.
    for (CacheListener listener : region.getCacheListeners()) {
      if (listener instanceof GpdbCacheListener) {
        region.getAttributesMutator().removeCacheListener(listener);
        return;
      }
    }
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
