/*
 * Cancels a running database statement on one member, run as a cluster management function. The
 * argument string is parsed as a UUID, the matching Statement is taken from the shared
 * GpdbOperationManager, and JDBC cancel is called on it. The result is IGNORABLE when this member
 * has no statement for the id, OK after the cancel, or ERROR carrying the SQLException message.
 */
package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.config.GpdbOperationManager;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import org.apache.geode.cache.execute.FunctionContext;
import org.apache.geode.management.cli.CliFunction;
import org.apache.geode.management.internal.functions.CliFunctionResult;
import org.apache.geode.security.ResourcePermission;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CancelOperationFunction extends CliFunction<String> {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager.getLogger();
	public static final String ID = CancelOperationFunction.class.getName();

	@Override
	public Collection<ResourcePermission> getRequiredPermissions(String regionName) {
		// Callers need CLUSTER:MANAGE permission on the GPDB target, whatever region name is
		// passed in.
		return Collections.singletonList(new ResourcePermission(ResourcePermission.Resource.CLUSTER, ResourcePermission.Operation.MANAGE, "GPDB"));
	}

	@Override
	public CliFunctionResult executeFunction(FunctionContext<String> context) {
		String memberName = context.getMemberName();
		// A malformed id makes UUID.fromString throw IllegalArgumentException, which this method
		// does not catch.
		UUID operationId = UUID.fromString(context.getArguments());
		log.error("CancelOparationFunction called with operationId='{}'", operationId);
		// A null statement means this member holds nothing for the id, and it is reported as
		// IGNORABLE rather than ERROR.
		Statement statement = GpdbOperationManager.INSTANCE.removeOperation(operationId);
		if (statement == null) {
			log.debug("Operation '{}' not found on member '{}'", operationId, memberName);
			return new CliFunctionResult(memberName, CliFunctionResult.StatusState.IGNORABLE, "Operation not found on member.");
		}
		try {
			log.error("Operation '{}' found on member '{}'; cancelling the operation", operationId, memberName);
			// Statement.cancel asks the driver to abort a statement that may be running on another
			// thread; a SQLException is returned as ERROR with its message.
			statement.cancel();
			log.error("Operation '{}' canceled", operationId);
			return new CliFunctionResult(memberName, CliFunctionResult.StatusState.OK, "Operation canceled.");
		} catch (SQLException e) {
			log.error("Cancelling failed", e);
			return new CliFunctionResult(memberName, CliFunctionResult.StatusState.ERROR, e.getMessage());
		}
	}

	@Override
	public boolean optimizeForWrite() {
		// Returning true asks Geode to run region executions of this function on members holding
		// primary data.
		return true;
	}
}
