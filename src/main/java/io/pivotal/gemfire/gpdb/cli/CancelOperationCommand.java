/*
 * Implements the gfsh command that cancels a GPDB import or export by its operation id. After a
 * cluster-manage authorization check, it sends the id to every normal member through
 * CancelOperationFunction and turns the members' replies into a status result. The availability
 * hook offers the command only while gfsh is connected online.
 */
package io.pivotal.gemfire.gpdb.cli;

import io.pivotal.gemfire.gpdb.functions.CancelOperationFunction;

import java.util.List;
import java.util.Set;

import org.apache.geode.distributed.DistributedMember;
import org.apache.geode.management.cli.GfshCommand;
import org.apache.geode.management.internal.cli.result.model.ResultModel;
import org.apache.geode.management.internal.functions.CliFunctionResult;
import org.apache.geode.security.ResourcePermission;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;

public class CancelOperationCommand extends GfshCommand {

  private static final String NAMESPACE = "gpdb";
  private static final String CANCEL_GPDB_OPERATION = "cancel gpdb operation";

  @SuppressWarnings("unused")
  @CliCommand(value = CANCEL_GPDB_OPERATION, help = "Cancel an import or export operation.")
  public ResultModel cancelOperation(
      @CliOption(key = "operationId", mandatory = true, help = "The operation to cancel.")
          String operationId) {
    // Authorization runs before any member lookup, so a caller without CLUSTER MANAGE on GPDB
    // never reaches the members.
    this.authorize(
        ResourcePermission.Resource.CLUSTER, ResourcePermission.Operation.MANAGE, "GPDB");
    // The id goes to all normal members rather than to a chosen one, so whichever member holds the
    // operation receives the request.
    Set<DistributedMember> members = getAllNormalMembers();

    List<CliFunctionResult> cliFunctionResults =
        executeAndGetFunctionResult(new CancelOperationFunction(), operationId, members);

    // Each member's reply becomes one entry of the returned member status result.
    return ResultModel.createMemberStatusResult(cliFunctionResults, true);
  }

  @CliAvailabilityIndicator(CANCEL_GPDB_OPERATION)
  @SuppressWarnings("unused")
  public boolean gpdbCommandsAvailable() {
    // The command is listed as available only when gfsh has an online connection.
    return isOnlineCommandAvailable();
  }
}
