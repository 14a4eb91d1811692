package io.pivotal.gemfire.gpdb.cli;

import static io.pivotal.gemfire.gpdb.cli.GGCCliStrings.EXPORT_GPDB;
import static io.pivotal.gemfire.gpdb.cli.GGCCliStrings.HELP_EXPORT_GPDB;

import io.pivotal.gemfire.gpdb.config.cli.GpdbGfshResult;
import io.pivotal.gemfire.gpdb.functions.ExportOperationFunction;
import io.pivotal.gemfire.gpdb.functions.OperationFunction;
import io.pivotal.gemfire.gpdb.operations.ExportOperationFactory;
import io.pivotal.gemfire.gpdb.operations.OperationException;
import io.pivotal.gemfire.gpdb.service.ExportResult;
import io.pivotal.gemfire.gpdb.service.ExportType;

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
 * Export data from GemFire to Greenplum.
 */
@SuppressWarnings("unused")
public class ExportGpdbCommand extends GfshCommand {

	/**
	 * Execute an export operation.
	 *
	 * @param regionPath          The region to export.
	 * @param type                The type of export: (INSERT_ALL|INSERT_MISSING|UPDATE|UPSERT).
	 * @param removeGemFireEntries Whether the entries present at the beginning should be removed at the end.
	 * @return A Result Model describing the executed export operation.
	 * @throws OperationException When an error is encountered
	 */
	@CliCommand(value = EXPORT_GPDB, help = HELP_EXPORT_GPDB)
	public ResultModel exportGpdb(
			@CliOption(key = {"region"},
					mandatory = true,
					help = GGCCliStrings.HELP_EXPORT_GPDB_REGION,
					optionContext = "geode.converter.region.path:disable-string-converter")
					String regionPath,
			@CliOption(key = {"type"},
					mandatory = true,
					help = GGCCliStrings.HELP_EXPORT_GPDB_TYPE)
					ExportType type,
			@CliOption(key = {"remove-all-entries"},
					unspecifiedDefaultValue = "false",
					specifiedDefaultValue = "true",
					help = GGCCliStrings.HELP_EXPORT_GPDB_REMOVE_ALL)
					boolean removeGemFireEntries
	) throws OperationException {

		final InternalCache cache = (InternalCache) getCache();

		// Authorization is DATA:READ on the given region path, and DATA:WRITE as well when the
		// entries are removed, checked before the hosting members are looked up.
		authorize(ResourcePermission.Resource.DATA, ResourcePermission.Operation.READ, regionPath);
		if (removeGemFireEntries) {
			authorize(ResourcePermission.Resource.DATA, ResourcePermission.Operation.WRITE, regionPath);
		}

		final GfshExportConfiguration configuration = GfshExportConfiguration
				.builder(regionPath)
				.setType(type)
				.removeGemFireEntries(removeGemFireEntries)
				.build();

		// Empty when no member hosts the region, in which case the command ends here.
		Set<DistributedMember> membersForRegion = findMembersForRegion(regionPath);
		if (membersForRegion.isEmpty()) {
			return ResultModel.createError(CliStrings.format("Region <{0}> not found in any of the members", regionPath));
		}

		// Started before the remote call so the reported time covers the export. Elapsed
		// milliseconds are shown as seconds, e.g. 2500 ms gives 2.5.
		final StopWatch stopWatch = new StopWatch(true);

		final OperationFunction.Arguments arguments = OperationFunction.arguments(new ExportOperationFactory(), configuration);
		// Only one hosting member runs the export: the first one the set's iterator yields.
		final DistributedMember targetMember = membersForRegion.iterator().next();
		final CliFunctionResult cliFunctionResult = executeFunctionAndGetFunctionResult(new ExportOperationFunction(), arguments, targetMember);

		if (cliFunctionResult == null) {
			return ResultModel.createError("Unhandled error; please see server logs for more details.");
		}

		final Object resultObject = cliFunctionResult.getResultObject();

		// Any result other than an ExportResult is treated as an error, and its string form, or
		// the status message when there is no result object, is shown to the user.
		if (!(resultObject instanceof ExportResult)) {
			return ResultModel.createError(resultObject == null ? cliFunctionResult.getStatusMessage() : resultObject.toString());
		}

		final ExportResult exportResult = (ExportResult) resultObject;

		stopWatch.stop();
		final double elapsedTime = stopWatch.elapsedTimeMillis() / 1000.0;

		return GpdbGfshResult.forExportResult(type, exportResult, removeGemFireEntries, elapsedTime);
	}

	@CliAvailabilityIndicator(EXPORT_GPDB)
	public boolean gpdbCommandsAvailable() {
		// The command is offered only while gfsh is connected to a cluster.
		return isOnlineCommandAvailable();
	}
}
