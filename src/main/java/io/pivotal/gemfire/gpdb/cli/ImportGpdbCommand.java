package io.pivotal.gemfire.gpdb.cli;

import io.pivotal.gemfire.gpdb.config.cli.GpdbGfshResult;
import io.pivotal.gemfire.gpdb.functions.ImportOperationFunction;
import io.pivotal.gemfire.gpdb.functions.OperationFunction;
import io.pivotal.gemfire.gpdb.operations.ImportOperationFactory;
import io.pivotal.gemfire.gpdb.operations.OperationException;
import io.pivotal.gemfire.gpdb.service.ImportResult;

import java.util.Set;

import org.apache.geode.distributed.DistributedMember;
import org.apache.geode.internal.cache.InternalCache;
import org.apache.geode.internal.util.StopWatch;
import org.apache.geode.management.cli.GfshCommand;
import org.apache.geode.management.internal.cli.result.model.ResultModel;
import org.apache.geode.management.internal.functions.CliFunctionResult;
import org.apache.geode.management.internal.i18n.CliStrings;
import org.apache.geode.security.ResourcePermission;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;

/**
 * Import Gemfire data from Greenplum into regions using gfsh
 */
public class ImportGpdbCommand extends GfshCommand {

    /**
     * Imports data from Greenplum
     * @param regionPath the region to import into
     * @return the import result
     * @throws OperationException for any import errors
     */
    @CliCommand(value = "import gpdb", help = "Import data into GemFire region from Greenplum table." +
            " The mapping between the table and regions should first be defined using the " +
            "create gpdb-mapping command.")
    public ResultModel importGpdb(
            @CliOption(key = "region", mandatory = true, help = "The "
                    + "region to import.", optionContext = "geode.converter.region.path:disable-string-converter") final String regionPath
    ) throws OperationException {

        InternalCache cache = (InternalCache) getCache();

        // DATA WRITE is checked on the named region before members are looked up, so the check
        // comes before the region's existence is reported.
        authorize(ResourcePermission.Resource.DATA, ResourcePermission.Operation.WRITE,
                regionPath);

        GfshImportConfiguration configuration = GfshImportConfiguration.builder(regionPath).build();

        Set<DistributedMember> membersForRegion = findMembersForRegion(regionPath);

        // An empty set means no member hosts the region, so an error is returned and no function
        // runs.
        if (membersForRegion.isEmpty()) {
            return ResultModel
                    .createError(
                            CliStrings.format("Region <{0}> not found in any of the members",
                                    regionPath));
        }

        // Timing starts here, so the reported time covers function execution but not authorization
        // or member lookup.
        StopWatch stopWatch = new StopWatch(true);

        OperationFunction.Arguments arguments =
                OperationFunction.arguments(new ImportOperationFactory(), configuration);

        // Only the first member of the set runs the import, and set iteration order decides which
        // one that is.
        DistributedMember targetMember = membersForRegion.iterator().next();

        // Execute on 1st member on a best effort basis.
        CliFunctionResult cliFunctionResult = executeFunctionAndGetFunctionResult(
                new ImportOperationFunction(), arguments, targetMember);

        // A null result means no function result came back, and details exist only in the server
        // logs.
        if (cliFunctionResult == null) {
            return ResultModel.createError("Unhandled error; please see server logs for more details.");
        }

        Object resultObject = cliFunctionResult.getResultObject();

        // Any result that is not an ImportResult is shown to the user through its toString, or
        // the status message when there is no result object, as the error text.
        if (!(resultObject instanceof ImportResult)) {
            return ResultModel.createError(resultObject == null
                    ? cliFunctionResult.getStatusMessage() : resultObject.toString());
        }

        ImportResult importResult = (ImportResult) resultObject;

        stopWatch.stop();

        // Milliseconds are converted to seconds, e.g. 2500 ms gives 2.5.
        double elapsedTime = stopWatch.elapsedTimeMillis() / 1000.0;

        return GpdbGfshResult.forImportResult(importResult, elapsedTime);
    }

    /**
     * Whether the "import" command is available
     * @return whether it is available
     */
    @CliAvailabilityIndicator({"import gpdb"})
    public boolean gpdbCommandsAvailable() {
        // The command is offered only while gfsh is connected to a cluster.
        return isOnlineCommandAvailable();
    }
}
