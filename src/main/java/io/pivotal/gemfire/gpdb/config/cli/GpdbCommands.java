/*
 * Gfsh commands that import a region from GPDB, export a region to GPDB, list running GPDB
 * operations and cancel one by id. Import and export share one path: build a configuration from
 * the options, find the members hosting the region, run OperationFunction on one of them, reduce
 * the collected results into a single result object, and format it with the elapsed seconds.
 * Listing asks one member hosting the operations monitor region for its entries and renders them
 * as a table. Cancelling broadcasts the id to every member and reports whether any member found
 * it. One availability indicator gates all four commands.
 */
package io.pivotal.gemfire.gpdb.config.cli;

import io.pivotal.gemfire.gpdb.cli.GfshExportConfiguration;
import io.pivotal.gemfire.gpdb.cli.GfshImportConfiguration;
import io.pivotal.gemfire.gpdb.functions.CancelOperationFunction;
import io.pivotal.gemfire.gpdb.functions.ListGpdbOperationsResult;
import io.pivotal.gemfire.gpdb.functions.ListOperationsFunction;
import io.pivotal.gemfire.gpdb.functions.OperationFunction;
import io.pivotal.gemfire.gpdb.operations.ExportOperationFactory;
import io.pivotal.gemfire.gpdb.operations.ImportOperationFactory;
import io.pivotal.gemfire.gpdb.operations.OperationException;
import io.pivotal.gemfire.gpdb.service.ExportResult;
import io.pivotal.gemfire.gpdb.service.ExportType;
import io.pivotal.gemfire.gpdb.service.ImportResult;
import io.pivotal.gemfire.gpdb.util.ResultCollectorReducers;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.execute.ResultCollector;
import org.apache.geode.distributed.DistributedMember;
import org.apache.geode.internal.cache.GemFireCacheImpl;
import org.apache.geode.internal.cache.InternalCache;
import org.apache.geode.internal.util.StopWatch;
import org.apache.geode.management.cli.Result;
import org.apache.geode.management.internal.cli.CliUtil;
import org.apache.geode.management.internal.cli.i18n.CliStrings;
import org.apache.geode.management.internal.cli.result.ResultBuilder;
import org.apache.geode.management.internal.cli.result.TabularResultData;
import org.apache.geode.management.internal.cli.shell.Gfsh;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;

public class GpdbCommands implements CommandMarker {

    private static final String NAMESPACE = "gpdb";
    private static final String LIST_PREFIX = "list gpdb ";

    private static final String IMPORT_GPDB = "import gpdb";
    private static final String EXPORT_GPDB = "export gpdb";
    private static final String LIST_GPDB_OPERATIONS = "list gpdb operations";
    private static final String CANCEL_GPDB_OPERATION = "cancel gpdb operation";

    /**
     * Help strings that gfsh shows for the export command and its options; the type text lists the
     * accepted ExportType values.
     */
    private static final String HELP_EXPORT_GPDB = "Export region to Greenplum.";
    private static final String HELP_EXPORT_GPDB_REGION = "The region to export.";
    private static final String HELP_EXPORT_GPDB_REMOVE_ALL = "At the end of the export operation, should GemFire entries that were present at the beginning of the operation be removed?";
    private static final String HELP_EXPORT_GPDB_TYPE = "The type of export: <INSERT_ALL|INSERT_MISSING|UPDATE|UPSERT>.";

    /**
     * Returns null when no gfsh shell is running in this process, which gpdbCommandsAvailable
     * guards against.
     */
    private Gfsh getGfsh() {
        return Gfsh.getCurrentInstance();
    }

    @CliCommand(value = IMPORT_GPDB, help = "Import region from Greenplum.")
    public Result importGpdb(
            @CliOption(key = {"region"}, mandatory = true, help = "The region to import.", optionContext= "geode.converter.region.path:disable-string-converter")
                    String regionPath) throws OperationException {
        // Needs a cache already open in this process. The cast to InternalCache is what
        // CliUtil.getRegionAssociatedMembers takes.
        InternalCache cache = (InternalCache) CacheFactory.getAnyInstance();

        // Build the configuration object that will be sent to the server.
        GfshImportConfiguration configuration = GfshImportConfiguration.builder(regionPath)
                .build();


        // Make sure the region exists on at least one member in the cluster.
        Set<DistributedMember> membersForRegion =
                CliUtil.getRegionAssociatedMembers(regionPath, cache, true);

        // Returns before any function runs or the stopwatch starts, so a mistyped region path
        // costs no remote work.
        if (membersForRegion.isEmpty()) {
            return ResultBuilder.createGemFireErrorResult(CliStrings.format("Region <{0}> not found in any of the members", regionPath));
        }

        // Run the operation, and time how long that takes.
        StopWatch stopWatch = new StopWatch(true);

        // Run the import on one member hosting the region.
        OperationFunction.Arguments arguments = OperationFunction.arguments(new ImportOperationFactory(), configuration);
        // Only the first member from the set's iterator is targeted, wrapped in a new one-element
        // set because executeFunction takes a member set. With the region on three servers, only
        // one of them runs the import, and which one depends on the set's order.
        ResultCollector<Object, List<Object>> rc = CliUtil.executeFunction(new OperationFunction(), arguments,
                new HashSet<>(Arrays.asList(membersForRegion.iterator().next())));
        // The reducer turns the collector's per-member list into one ImportResult. An
        // OperationException from it propagates out of the command.
        ImportResult importResult = ResultCollectorReducers.extractImportResult(rc);
        stopWatch.stop();
        // Converts milliseconds to seconds, e.g. 2500 ms becomes 2.5. The timing covers function
        // execution and result reduction, not the member lookup.
        double elapsedTime = stopWatch.elapsedTimeMillis() / 1000.0;


        return GpdbGfshResult.forImportResult(importResult, elapsedTime);
    }

    @CliCommand(value = EXPORT_GPDB, help = HELP_EXPORT_GPDB)
    public Result exportGpdb(
            @CliOption(key = {"region"}, mandatory = true, help = HELP_EXPORT_GPDB_REGION, optionContext= "geode.converter.region.path:disable-string-converter") String regionPath,
            @CliOption(key = {"type"}, mandatory = true, help = HELP_EXPORT_GPDB_TYPE) ExportType type,
            @CliOption(key = {"remove-all-entries"}, unspecifiedDefaultValue = "false", help = HELP_EXPORT_GPDB_REMOVE_ALL) boolean removeGemFireEntries) throws OperationException {
        // Export follows the same flow as import. Its configuration also carries the export type
        // and the remove-entries flag, which defaults to false when the option is omitted.
        InternalCache cache = (InternalCache) CacheFactory.getAnyInstance();

        // Build the configuration object that will be sent to the server.
        GfshExportConfiguration configuration = GfshExportConfiguration.builder(regionPath)
                .setType(type)
                .removeGemFireEntries(removeGemFireEntries)
                .build();

        // Make sure the region exists on at least one member in the cluster.
        Set<DistributedMember> membersForRegion =
                CliUtil.getRegionAssociatedMembers(regionPath, cache, true);

        if (membersForRegion.isEmpty()) {
            return ResultBuilder.createGemFireErrorResult(CliStrings.format("Region <{0}> not found in any of the members", regionPath));
        }

        // Run the operation, and time how long that takes.
        StopWatch stopWatch = new StopWatch(true);

        // Run the export on one member hosting the region.
        OperationFunction.Arguments arguments = OperationFunction.arguments(new ExportOperationFactory(), configuration);
        // As with import, the export runs only on the first member returned by the set iterator.
        ResultCollector<Object, List<Object>> rc = CliUtil
                .executeFunction(new OperationFunction(), arguments, new HashSet<>(Arrays.asList(membersForRegion.iterator().next())));
        ExportResult exportResult = ResultCollectorReducers.extractExportResult(rc);
        stopWatch.stop();
        double elapsedTime = stopWatch.elapsedTimeMillis() / 1000.0;

       // The type and the remove flag are passed again so the formatted result can describe what
       // the export did, not only its counts.
       return GpdbGfshResult.forExportResult(type, exportResult, removeGemFireEntries, elapsedTime);
    }

    @CliCommand(value = LIST_GPDB_OPERATIONS, help = "Lists all running gpdb operations.")
    public Result listGpdbOperations()
            throws OperationException {
        // Shown both when no member hosts the monitor region and when the queried member reports
        // no operations.
        String DEFAULT_LIST_OPERATION_RESULT = "No operations found.";
        // Make sure the operations monitor region exists on at least one member in the cluster.
        Set<DistributedMember> membersForRegion = CliUtil.getRegionAssociatedMembers("/_GGC_OPERATIONS_MONITOR", (InternalCache) CacheFactory.getAnyInstance(), true);
        // Starts as the "nothing found" info result and is replaced only when a table is built
        // below.
        Result result = ResultBuilder.createInfoResult(DEFAULT_LIST_OPERATION_RESULT);// by default, there are no operations

        // If no member hosts "/_GGC_OPERATIONS_MONITOR", the default info result is returned
        // without running any function.
        if (!membersForRegion.isEmpty()) {// if we have members
            // The function gets null arguments and runs on one member, so only that member's list
            // of operations is read.
            ResultCollector<Object, List<List<ListGpdbOperationsResult>>> rc = CliUtil.executeFunction(new ListOperationsFunction(), null, new HashSet<>(Arrays.asList(membersForRegion.iterator().next())));
            List<List<ListGpdbOperationsResult>> listGpdbOperationsResults = rc.getResult();

            // getResult holds one entry per responding member. With one member targeted, the first
            // entry is that member's list, and an empty list keeps the default message.
            if (listGpdbOperationsResults.iterator().next().size() > 0) {
                // in the case that we have a result
                TabularResultData tabularResultData = ResultBuilder.createTabularResultData();
                Iterator<ListGpdbOperationsResult> listGpdbOperationresultIterator = listGpdbOperationsResults.iterator().next().iterator();
                // Each operation adds one value to each of the eight named columns, so the columns
                // stay aligned row by row. Adding or dropping a column for only some rows would
                // misalign the table.
                while (listGpdbOperationresultIterator.hasNext()) {
                    ListGpdbOperationsResult listGpdbOperationresult = listGpdbOperationresultIterator.next();
                    tabularResultData.accumulate("Operation Id", listGpdbOperationresult.getOperationId().toString());
                    tabularResultData.accumulate("Operation Name", listGpdbOperationresult.getOperationsRegionEntry().getOperationName());
                    tabularResultData.accumulate("Region Name", listGpdbOperationresult.getOperationsRegionEntry().getRegionName());
                    tabularResultData.accumulate("Table Name", listGpdbOperationresult.getOperationsRegionEntry().getTableName());
                    tabularResultData.accumulate("User Name", listGpdbOperationresult.getOperationsRegionEntry().getUserId());
                    // The start time is kept as epoch milliseconds and wrapped in a Date so the
                    // table shows a readable timestamp.
                    tabularResultData.accumulate("Start Time", new Date(listGpdbOperationresult.getOperationsRegionEntry().getStartTime()));
                    tabularResultData.accumulate("Rows Processed", listGpdbOperationresult.getRowsProcessed());
                    tabularResultData.accumulate("Bytes Processed", listGpdbOperationresult.getBytesProcessed());
                }
                // Finally we got something to return to the user!
                result = ResultBuilder.buildResult(tabularResultData);
            }
        }
        // Holds either the default info result or the built table.
        return result;
    }

    /**
     * The operation id is passed unchanged to every member, because the shell does not know which
     * member is running that operation.
     */
    @CliCommand(value = CANCEL_GPDB_OPERATION, help = "Cancel an import or export operation.")
    public Result cancelOperation(@CliOption(key = {"operationId"}, mandatory = true, help = "The operation to cancel.") String operationId) {

        // Get all members in the cluster.
        Set<DistributedMember> members = CliUtil.getAllMembers(GemFireCacheImpl.getInstance());

        // Invoke the function on all members in the cluster.
        ResultCollector<Object, List<Object>> rc = CliUtil.executeFunction(new CancelOperationFunction(), operationId, members);

        // The "any" reducer tells us if any of the members found the operation.
        boolean foundOperation = ResultCollectorReducers.any(rc);
        // ResultCollectorReducers.any is true when at least one member reported the id as found.
        // The message therefore confirms only that a matching operation was found, not that it has
        // stopped.
        if (foundOperation) {
            return ResultBuilder.createInfoResult("Found operation to cancel.");
        }else {
            return ResultBuilder.createInfoResult("Operation not found.");
        }
    }

    /**
     * A single indicator covers all four commands, so they are enabled or disabled together.
     */
    @CliAvailabilityIndicator({IMPORT_GPDB, EXPORT_GPDB, LIST_GPDB_OPERATIONS, CANCEL_GPDB_OPERATION})
    public boolean gpdbCommandsAvailable() {
        // Always available, except inside gfsh when it is not connected.
        boolean isAvailable = true;

        // Boolean.getBoolean is true only when the system property "gfsh" is set to "true".
        // Outside such a shell the commands stay available; inside it they also need a shell
        // instance that is connected and ready.
        if (Boolean.getBoolean("gfsh")) {
            isAvailable = (getGfsh() != null && getGfsh().isConnectedAndReady());
        }

        return isAvailable;
    }
}
