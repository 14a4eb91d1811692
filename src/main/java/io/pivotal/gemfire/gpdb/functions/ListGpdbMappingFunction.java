/*
 * Lists the GPDB mappings known to GpdbStoreManager on this member. For each registered store it
 * records the region name and the name and table of the store's type, then sends the whole list as
 * one final result. Stores with no type add no row, so an empty list means this member has no
 * mapping to show.
 */
package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.config.GpdbStoreManager;
import io.pivotal.gemfire.gpdb.config.Store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.geode.cache.execute.Function;
import org.apache.geode.cache.execute.FunctionContext;
import org.apache.geode.internal.InternalEntity;

public class ListGpdbMappingFunction implements Function, InternalEntity {
  private static final long serialVersionUID = 1L;
  public static final String ID = ListGpdbMappingFunction.class.getName();

  public void execute(FunctionContext functionContext) {
    List<ListGpdbMappingResult> resultList = new ArrayList<>();

    Collection<Store> stores = GpdbStoreManager.INSTANCE.getAllStores();

    for (Store store : stores) {
      String regionName = store.getRegion().getName();

      if (store == null) {
        String warning = "No mappings found.";
        resultList.add(
            new ListGpdbMappingResult(regionName, "", "", warning));
        functionContext.getResultSender().lastResult(resultList);
        return;
      }

      // Optional.ofNullable skips a store whose type is null, so no row is built with null names.
      Optional.ofNullable(store.getType()).ifPresent(type -> {
            resultList.add(
                new ListGpdbMappingResult(regionName, type.getName(), type.getTable(),
                    null));
          }
      );
    }
    functionContext.getResultSender().lastResult(resultList);
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public boolean isHA() {
    return false;
  }
}
