package io.pivotal.gemfire.gpdb.config;

import org.apache.geode.cache.RegionEvent;
import org.apache.geode.cache.util.CacheListenerAdapter;

/**
 * Attached to a mapped region, so that a destroyed region leaves no Store behind.
 */
public class GpdbCacheListener extends CacheListenerAdapter<Object, Object> {

  @Override
  public void afterRegionDestroy(RegionEvent<Object, Object> event) {
    GpdbStoreManager.INSTANCE.removeStore(event.getRegion());
  }
}
