/*
 * Implements the gfsh command that lists running operations. It finds the members hosting the
 * /_GGC_OPERATIONS_MONITOR region and runs ListOperationsFunction on the first of them. That
 * member's results become one table row per operation, with id, name, region, table, user, start
 * time and processed row and byte counts. When no member hosts the region, or the member returns
 * no operations, a single info line says none were found.
 */
package io.pivotal.gemfire.gpdb.cli;

import io.pivotal.gemfire.gpdb.functions.ListGpdbOperationsResult;
import io.pivotal.gemfire.gpdb.functions.ListOperationsFunction;
import io.pivotal.gemfire.gpdb.operations.OperationException;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.geode.cache.execute.ResultCollector;
import org.apache.geode.distributed.DistributedMember;
import org.apache.geode.internal.cache.InternalCache;
import org.apache.geode.management.cli.GfshCommand;
import org.apache.geode.management.internal.cli.result.model.InfoResultModel;
import org.apache.geode.management.internal.cli.result.model.ResultModel;
import org.apache.geode.management.internal.cli.result.model.TabularResultModel;
import org.apache.geode.management.internal.util.ManagementUtils;
import org.apache.geode.security.ResourcePermission;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;

/**
 * List running GPDB operations
 */
public class ListGpdbOperationsCommand extends GfshCommand {

    /**
     * List all running GPDB operations
     *
     * @return the list of running operations
     * @throws OperationException for any operation listing errors
     */
    @CliCommand(value = "list gpdb operations", help = "Lists all running gpdb operations.")
    public ResultModel listGpdbOperations() throws OperationException {

        InternalCache cache = (InternalCache) getCache();
        authorize(ResourcePermission.Resource.CLUSTER, ResourcePermission.Operation.READ, "GPDB");

        // Shared by both empty cases below so they show the same message.
        String DEFAULT_LIST_OPERATION_RESULT = "No operations found.";

        // Only members associated with the operations monitor region are candidates; an empty set
        // leads to the info message rather than an error.
        Set<DistributedMember> membersForRegion = ManagementUtils.getRegionAssociatedMembers(
                "/_GGC_OPERATIONS_MONITOR", (InternalCache) getCache(), true);

        ResultModel result = new ResultModel();

        if (!membersForRegion.isEmpty()) {
            // Only one member is asked, the first the set's iterator yields; the raw result is
            // cast to a list of per-member lists.
            ResultCollector<Object, List<List<ListGpdbOperationsResult>>> rc = (ResultCollector<Object, List<List<ListGpdbOperationsResult>>>) ManagementUtils.executeFunction(
                    new ListOperationsFunction(),
                    null,
                    new HashSet<>(Arrays.asList(membersForRegion.iterator().next())));

            List<List<ListGpdbOperationsResult>> listGpdbOperationsResults = rc.getResult();

            // Only the first inner list, that one member's answer, is read; a non-empty list
            // produces the table and an empty one falls through to the info line.
            if (listGpdbOperationsResults.iterator().next().size() > 0) {
                TabularResultModel tabularResultData = result.addTable("ListGpdbOperations");
                Iterator<ListGpdbOperationsResult> listGpdbOperationsResultIterator = listGpdbOperationsResults.iterator().next().iterator();

                while (listGpdbOperationsResultIterator.hasNext()) {
                    ListGpdbOperationsResult listGpdbOperationresult = listGpdbOperationsResultIterator.next();

                    // Each accumulate call appends one cell to the named column, so the eight
                    // calls per operation keep every column the same length and form one row; the
                    // header's trailing spaces are part of the column name.
                    tabularResultData.accumulate("Operation Id                        ", listGpdbOperationresult.getOperationId().toString());
                    tabularResultData.accumulate("Operation Name", listGpdbOperationresult.getOperationsRegionEntry().getOperationName());
                    tabularResultData.accumulate("Region Name", listGpdbOperationresult.getOperationsRegionEntry().getRegionName());
                    tabularResultData.accumulate("Table Name", listGpdbOperationresult.getOperationsRegionEntry().getTableName());
                    tabularResultData.accumulate("User Name", listGpdbOperationresult.getOperationsRegionEntry().getUserId());
                    // The start time is read as milliseconds since the epoch and shown through
                    // Date.toString, which formats it in the JVM's default time zone.
                    tabularResultData.accumulate("Start Time", new Date(listGpdbOperationresult.getOperationsRegionEntry().getStartTime()).toString());
                    tabularResultData.accumulate("Rows Processed", Long.toString(listGpdbOperationresult.getRowsProcessed()));
                    tabularResultData.accumulate("Bytes Processed", Long.toString(listGpdbOperationresult.getBytesProcessed()));

                }
            } else {
                InfoResultModel resultInfo = result.addInfo();
                resultInfo.addLine(DEFAULT_LIST_OPERATION_RESULT);
            }
        } else {
            InfoResultModel resultInfo = result.addInfo();
            resultInfo.addLine(DEFAULT_LIST_OPERATION_RESULT);
        }

        return result;
    }

    /**
     * Whether list gpdb operations is available
     * @return whether it is available
     */
    @CliAvailabilityIndicator({"list gpdb operations"})
    public boolean gpdbCommandsAvailable() {
        return isOnlineCommandAvailable();
    }
}
