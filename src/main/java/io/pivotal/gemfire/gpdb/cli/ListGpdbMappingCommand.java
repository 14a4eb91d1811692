/*
 * Implements the gfsh command that lists which PDX name and table each region is mapped to. After
 * a cluster read authorization check, it runs ListGpdbMappingFunction on one normal member. It
 * then flattens that member's lists of results into a table with region, PDX name and table
 * columns, or a warning column when a result carries a warning.
 */
package io.pivotal.gemfire.gpdb.cli;

import io.pivotal.gemfire.gpdb.functions.ListGpdbMappingFunction;
import io.pivotal.gemfire.gpdb.functions.ListGpdbMappingResult;
import io.pivotal.gemfire.gpdb.operations.OperationException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.geode.cache.execute.ResultCollector;
import org.apache.geode.distributed.DistributedMember;
import org.apache.geode.internal.cache.InternalCache;
import org.apache.geode.management.cli.GfshCommand;
import org.apache.geode.management.internal.cli.result.model.ResultModel;
import org.apache.geode.management.internal.cli.result.model.TabularResultModel;
import org.apache.geode.management.internal.util.ManagementUtils;
import org.apache.geode.security.ResourcePermission;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;

/**
 * List defined mappings from PdxClass Name to Greenplum Table Name
 */
public class ListGpdbMappingCommand extends GfshCommand {

    private static final Logger log = LogManager.getLogger();

    /**
     * List all defined tables
     *
     * @return all defined results
     * @throws OperationException for any table listing errors
     */
    @CliCommand(value = "list gpdb-mapping", help = "List the mappings of PDX Names to GPDB Tables for all regions.")
    public ResultModel listGpdbMapping() throws OperationException {

        authorize(ResourcePermission.Resource.CLUSTER, ResourcePermission.Operation.READ, "GPDB");

        Set<DistributedMember> allRegionMembers =
                ManagementUtils.getAllNormalMembers((InternalCache) getCache());

        // With no members there is nothing to run the function on, so an error is returned before
        // any execution.
        if (allRegionMembers.isEmpty()) {
            return ResultModel.createError("No members found for all regions.");
        }

        // Only the first member the set's iterator yields is targeted, so the listing reflects
        // what that one member returns; the cast treats each member's answer as a list of mapping
        // results.
        ResultCollector<Object, List<List<ListGpdbMappingResult>>> rc = (ResultCollector<Object, List<List<ListGpdbMappingResult>>>) ManagementUtils.executeFunction(
                new ListGpdbMappingFunction(),
                null,
                new HashSet<>(Arrays.asList(allRegionMembers.iterator().next())));

        List<List<ListGpdbMappingResult>> collectedResult = rc.getResult();

        ResultModel result = new ResultModel();

        TabularResultModel tabularResultData = result.addTable("ListMappingTable");


        // A null collection yields an error, and the result holding the table added above is
        // discarded.
        if (Objects.isNull(collectedResult)) {
            return ResultModel.createError("An unexpected error occurred.");
        }
        // Null outer lists and null entries are skipped, so an empty or all-null answer still
        // returns the result with an empty table.
        collectedResult.stream()
                .filter(Objects::nonNull)
                .forEach(listGpdbMappingResults -> listGpdbMappingResults.stream()
                        .filter(Objects::nonNull).forEach(listGpdbMappingResult -> {

                    // A result with a warning adds only to the Warnings column and none of the
                    // mapping columns; the return ends just this lambda call, and the loop goes on
                    // with the next entry.
                    if (listGpdbMappingResult.getWarning() != null) {
                        tabularResultData.accumulate("Warnings: ", listGpdbMappingResult.getWarning());
                        return;
                    }

                    tabularResultData.accumulate("Region Name ", listGpdbMappingResult.getRegionName());
                    tabularResultData.accumulate("PDX Name ", listGpdbMappingResult.getPdxName());
                    tabularResultData.accumulate("Table Name ", listGpdbMappingResult.getTableName());

                }));

        return result;
    }


    /**
     * Is the "list gpdb-mapping" command available
     *
     * @return whether it is available
     */
    @CliAvailabilityIndicator({"list gpdb-mapping"})
    public boolean gpdbCommandsAvailable() {
        return isOnlineCommandAvailable();
    }
}
