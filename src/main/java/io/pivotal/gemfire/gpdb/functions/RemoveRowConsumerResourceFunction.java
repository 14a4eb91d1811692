/*
 * Ends a gpfdist write on a region by closing the resource registered under the id that is passed
 * as the function argument. It sends 0 as its single, final result and then removes the resource
 * from the Gpfdist instance.
 */
package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.gpfdist.Gpfdist;
import io.pivotal.gemfire.gpdb.gpfdist.PdxRowConsumer;
import io.pivotal.gemfire.gpdb.util.RegionFunctionAdapter;

import org.apache.geode.cache.execute.RegionFunctionContext;
import org.apache.geode.internal.InternalEntity;
import org.apache.geode.internal.cache.AbstractRegion;
import org.apache.geode.logging.internal.log4j.api.LogService;
import org.apache.logging.log4j.Logger;

/**
 * Cleans up the GPFDIST Resource and related objects used for writes.
 */
@SuppressWarnings("unchecked")
public class RemoveRowConsumerResourceFunction extends RegionFunctionAdapter implements InternalEntity
{
    private static final long serialVersionUID = 1L;

    private static final Logger log = LogService.getLogger();

    public static final String ID = RemoveRowConsumerResourceFunction.class.getName();

    public RemoveRowConsumerResourceFunction()
    {
    }

    @Override
    public void execute(RegionFunctionContext context)
    {
        AbstractRegion region = (AbstractRegion) context.getDataSet();
        String id = (String) context.getArguments();

        if (log.isDebugEnabled())
        {
            log.debug("gpdbWriteSyncEnd: Closing resource {}.", id);
        }

        // The resource for this id must still be registered in Gpfdist when this runs, because
        // getResource's return value is used directly.
        PdxRowConsumer rowConsumer = (PdxRowConsumer) Gpfdist.getInstance().getResource(id).createRowConsumer();

        context.getResultSender().lastResult(0);

        // Removal comes after the reply, so the caller already has its answer when the resource is
        // dropped.
        Gpfdist.getInstance().removeResource(id);
    }

    @Override
    public boolean isHA()
    {
	return false;
    }

    @Override
    public String getId()
    {
	return ID;
    }


    /**
     * The argument is the bare id string, which execute casts back to String.
     */
    public static final Object arguments(String id)
    {
        return id;
    }
}
