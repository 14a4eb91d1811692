package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.gpfdist.Gpfdist;
import io.pivotal.gemfire.gpdb.gpfdist.PdxRowProducer;
import io.pivotal.gemfire.gpdb.util.CollectedKeys;
import io.pivotal.gemfire.gpdb.util.RegionFunctionAdapter;

import org.apache.geode.cache.execute.RegionFunctionContext;
import org.apache.geode.internal.InternalEntity;

/**
 * Collects the keys that this member's row producer resource with the given ID started with, under
 * that ID, so that DeleteCollectedKeysFunction can remove them later. Returns how many keys were
 * collected.
 */
public class CollectKeysFunction extends RegionFunctionAdapter implements InternalEntity {

  private static final long serialVersionUID = 1L;

  public final static String ID = CollectKeysFunction.class.getName();

  @SuppressWarnings("unchecked")
  @Override
  public void execute(RegionFunctionContext context) {
    String id = (String) context.getArguments();
    PdxRowProducer<Object> rowProducer =
        (PdxRowProducer<Object>) Gpfdist.getInstance().getResource(id).createRowProducer();
    CollectedKeys.getKeys(id).addAll(rowProducer.getKeys());
    context.getResultSender().lastResult(rowProducer.getKeys().size());
  }

  @Override
  public boolean isHA() {
    return false;
  }

  @Override
  public String getId() {
    return ID;
  }
}
