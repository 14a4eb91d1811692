/*
 * Reports the row count of a gpfdist resource on each member and combines the counts. execute
 * looks up the resource by the id argument, creates a RowProducer from it and sends its row count
 * as the single result. getResult then reduces the collected per-member counts with
 * ResultCollectorReducers.sum.
 */
package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.gpfdist.Gpfdist;
import io.pivotal.gemfire.gpdb.gpfdist.RowProducer;
import io.pivotal.gemfire.gpdb.util.RegionFunctionAdapter;
import io.pivotal.gemfire.gpdb.util.ResultCollectorReducers;

import java.util.List;

import org.apache.geode.cache.execute.RegionFunctionContext;
import org.apache.geode.cache.execute.ResultCollector;
import org.apache.geode.internal.InternalEntity;
import org.apache.geode.logging.internal.log4j.api.LogService;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unchecked")
public class RowProducerResourceRowCountFunction extends RegionFunctionAdapter implements InternalEntity
{
    private static final long serialVersionUID = 1L;

    private static final Logger log = LogService.getLogger();

    public static final String ID = RowProducerResourceRowCountFunction.class.getName();

    public RowProducerResourceRowCountFunction()
    {
    }

    @Override
    public void execute(RegionFunctionContext context)
    {
	String id = (String) context.getArguments();

	// The resource for this id must be registered here. The count comes from a row producer
	// created from that resource, not from the region's entries.
	RowProducer rowProducer = Gpfdist.getInstance().getResource(id).createRowProducer();

	int rowCount = rowProducer.getRowCount();

	if (log.isDebugEnabled())
	{
	    log.debug("id={}, rowCount={}", id, rowCount);
	}

	context.getResultSender().lastResult(rowCount);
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
     * The argument is the bare id string; execute casts it back to String, so any other type would
     * fail with a ClassCastException.
     */
    public static final Object arguments(String id)
    {
        return id;
    }


    /**
     * Helper method to aggregate results.
     */
    public static int getResult(ResultCollector<Integer, List<Integer>> resultCollector)
    {
        // For example, counts of 4, 0 and 6 from three members give a total of 10.
        return ResultCollectorReducers.sum(resultCollector);
    }
    
}
