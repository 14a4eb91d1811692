package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.gpfdist.Gpfdist;
import io.pivotal.gemfire.gpdb.gpfdist.PdxRowProducer;
import io.pivotal.gemfire.gpdb.util.RegionFunctionAdapter;

import org.apache.geode.cache.execute.RegionFunctionContext;
import org.apache.geode.internal.InternalEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Function to free the local row producer resource with the given ID, returning its row count.
 * 
 */
public class RemoveRowProducerResourceFunction extends RegionFunctionAdapter implements InternalEntity {

  private static final long serialVersionUID = 1L;

  private static final Logger log = LogManager.getLogger();

  /**
   * Function ID for the gpdbFullSyncEnd function.
   */
  public final static String ID = RemoveRowProducerResourceFunction.class.getName();

  @Override
  public void execute(RegionFunctionContext context) {
    String id = (String) context.getArguments();

    if (log.isDebugEnabled()) {
      log.debug("GpdbFullSyncEnd: Closing resource {}.", id);
    }
    // Send the row count
    @SuppressWarnings("unchecked")
    PdxRowProducer<Object> rowProducer = (PdxRowProducer<Object>) Gpfdist.getInstance().getResource(id).createRowProducer();
    // The count is read and sent before the resource is removed. The resource must hold a
    // PdxRowProducer for the cast above to succeed.
    context.getResultSender().lastResult(rowProducer.getRowCount());

    // Close and remove the resource
    Gpfdist.getInstance().removeResource(id);

  }

  @Override
  public boolean isHA() {
    return false;
  }

  @Override
  public String getId() {
    return ID;
  }

  /**
   * The argument is just the resource ID string that execute casts back.
   */
  public static final Object arguments(String id) {
    return id;
  }



}
