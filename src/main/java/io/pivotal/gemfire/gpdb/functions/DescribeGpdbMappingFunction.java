/*
 * Reports the resolved field list of a region's mapping on one member. The region path is the
 * string form of the arguments, the Store comes from GpdbStoreManager, and the type's resolved
 * fields are wrapped in a DescribeGpdbMappingResult. A missing store gives an ERROR result. Any
 * exception while resolving fields also gives ERROR and is logged with the region path.
 */
package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.config.Fields;
import io.pivotal.gemfire.gpdb.config.GpdbStoreManager;
import io.pivotal.gemfire.gpdb.config.Store;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.execute.FunctionContext;
import org.apache.geode.management.cli.CliFunction;
import org.apache.geode.management.internal.functions.CliFunctionResult;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DescribeGpdbMappingFunction extends CliFunction {

	private static final long serialVersionUID = 1L;
	public static final String ID = DescribeGpdbMappingFunction.class.getName();
	private static final Logger log = LogManager.getLogger();

	@Override
	public CliFunctionResult executeFunction(FunctionContext context) {

		String regionPath = context.getArguments().toString();
		Cache cache = context.getCache();

		Region region = cache.getRegion(regionPath);
		Store store = GpdbStoreManager.INSTANCE.getStore(region);
		String memberName = context.getMemberName();

		if(store != null) {
			try {
				Fields fields = store.getType().getResolvedFields();
				// This function always leaves the warning slot of the result null.
				return new CliFunctionResult(memberName, new DescribeGpdbMappingResult(regionPath, null, fields.getFields()));
			} catch (Exception e) {
				log.error("Exception while describing GPDB mapping for region '" + regionPath + "'.", e);
				return new CliFunctionResult(memberName, CliFunctionResult.StatusState.ERROR,
						"Error retrieving list of fields; exception message is '" + e.getMessage() + "'. Check server logs for more details.");
			}
		} else {
			return new CliFunctionResult(memberName, CliFunctionResult.StatusState.ERROR,
				"No mappings found for the region " + regionPath);
		}
	}

	@Override
	public String getId() {
		return ID;
	}

	public boolean isHA() {
		return false;
	}
}
