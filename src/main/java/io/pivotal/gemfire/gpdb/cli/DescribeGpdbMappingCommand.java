/*
 * Shows a region's GPDB mapping as a table. After read authorization, the command picks one member
 * hosting the region and runs DescribeGpdbMappingFunction there. The returned
 * DescribeGpdbMappingResult becomes rows of field name, GPDB column, field type and field class. A
 * failed call or an unexpected result object ends the command with an error message. A warning
 * from the member ends it with that warning in place of the rows.
 */
package io.pivotal.gemfire.gpdb.cli;

import io.pivotal.gemfire.gpdb.config.Field;
import io.pivotal.gemfire.gpdb.config.FieldPdx;
import io.pivotal.gemfire.gpdb.functions.DescribeGpdbMappingFunction;
import io.pivotal.gemfire.gpdb.functions.DescribeGpdbMappingResult;
import io.pivotal.gemfire.gpdb.operations.OperationException;

import java.util.Set;

import org.apache.geode.distributed.DistributedMember;
import org.apache.geode.management.cli.GfshCommand;
import org.apache.geode.management.internal.cli.result.model.ResultModel;
import org.apache.geode.management.internal.cli.result.model.TabularResultModel;
import org.apache.geode.management.internal.functions.CliFunctionResult;
import org.apache.geode.security.ResourcePermission;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;

public class DescribeGpdbMappingCommand extends GfshCommand {

  @CliCommand(
    value = "describe gpdb-mapping",
    help = "List the configurations of the GPDB mapping for the given region."
  )
  @SuppressWarnings("unused")
  public ResultModel describeGpdbMapping(
      @CliOption(key = "region", mandatory = true, help = "The region to describe the mapping from.")
          String region)
      throws OperationException {
    this.authorize(
        ResourcePermission.Resource.CLUSTER, ResourcePermission.Operation.READ, "GPDB");

    Set<DistributedMember> membersForRegion = findMembersForRegion(region);

    if (membersForRegion.isEmpty()) {
      // Only members that host the region are eligible, so an unknown region stops here.
      return ResultModel.createError("Region " + region + " not found on any members");
    }
    // Only one member is asked, and which one depends on the set's iteration order.
    DistributedMember targetMember = membersForRegion.iterator().next();

    CliFunctionResult cliFunctionResult =
        executeFunctionAndGetFunctionResult(
            new DescribeGpdbMappingFunction(), region, targetMember);

    if (!cliFunctionResult.isSuccessful()) {
      // The member's status message is passed through unchanged as the error text.
      return ResultModel.createError(cliFunctionResult.getStatusMessage());
    }

    Object resultObject = cliFunctionResult.getResultObject();
    if (!(resultObject instanceof DescribeGpdbMappingResult)) {
      // Any other result object is reported through its toString.
      return ResultModel.createError(resultObject.toString());
    }

    DescribeGpdbMappingResult describeGpdbMappingResult =
        (DescribeGpdbMappingResult) resultObject;

    ResultModel resultModel = new ResultModel();
    TabularResultModel tabularResultModel = resultModel.addTable("Greenplum Mapping Table");

    // A warning takes the place of the field listing: it is added as a single "Warning" entry and
    // the method returns before headers or rows are added.
    if (describeGpdbMappingResult.getWarning() != null) {
      tabularResultModel.accumulate("Warning", describeGpdbMappingResult.getWarning());
      return resultModel;
    }

    tabularResultModel.setColumnHeader(
        "Field Name", "GPDB Column Name", "Field Type", "Field Class");

    for (Field field : describeGpdbMappingResult.getFields()) {
      String fieldName = field.getName();
      String columnName = field.getColumn();
      String fieldType = field.getType().toString();
      // Only FieldPdx entries carry a value class; every other field shows "N/A" in the class
      // column.
      String fieldClass = (field instanceof FieldPdx)?
              ((FieldPdx)field).getValueClass().toString() : "N/A";

      tabularResultModel.addRow(fieldName, columnName, fieldType, fieldClass);
    }

    return resultModel;
  }

  @CliAvailabilityIndicator("describe gpdb-mapping")
  @SuppressWarnings("unused")
  public boolean gpdbCommandsAvailable() {
    return isOnlineCommandAvailable();
  }
}
