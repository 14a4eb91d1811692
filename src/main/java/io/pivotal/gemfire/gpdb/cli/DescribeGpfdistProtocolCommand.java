/*
 * Prints the gpfdist protocol settings of one named server or of all normal members. The command
 * resolves the target set, runs DescribeGpfdistProtocolFunction on those members through a members
 * function executor, and collects the raw DescribeGpfdistProtocolResult replies. Each non-null
 * reply becomes a block of SSL, key and trust store, address, hostname, port and idle-timeout
 * lines, followed by a blank line. The joined text is returned as an info result.
 */
package io.pivotal.gemfire.gpdb.cli;

import io.pivotal.gemfire.gpdb.functions.DescribeGpfdistProtocolFunction;
import io.pivotal.gemfire.gpdb.functions.DescribeGpfdistProtocolResult;
import io.pivotal.gemfire.gpdb.operations.OperationException;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.geode.cache.execute.ResultCollector;
import org.apache.geode.distributed.DistributedMember;
import org.apache.geode.internal.cache.InternalCache;
import org.apache.geode.management.cli.GfshCommand;
import org.apache.geode.management.internal.cli.result.model.ResultModel;
import org.apache.geode.management.internal.util.ManagementUtils;
import org.apache.geode.security.ResourcePermission;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;

public class DescribeGpfdistProtocolCommand extends GfshCommand {

  @CliCommand(
    value = "describe gpfdist-protocol",
    help = "Describe gpfdist protocol configuration details."
  )
  @SuppressWarnings("unused")
  public ResultModel describeGpfdistProtocol(
      @CliOption(
            key = "name",
            help = "The server for which to describe the gpfdist protocol configuration.")
          String serverName)
      throws OperationException {
    InternalCache cache = (InternalCache) getCache();
    authorize(ResourcePermission.Resource.CLUSTER, ResourcePermission.Operation.READ, "GPDB");

    Set<DistributedMember> targetMembers = new HashSet<>();
    // With --name, only that member is targeted, looked up by name or id.
    if (serverName != null) {
      DistributedMember member = ManagementUtils.getDistributedMemberByNameOrId(serverName, cache);
      // an unknown server name yields no member
      if (member != null) {
        targetMembers.add(member);
      }
    } else {
      targetMembers = ManagementUtils.getAllNormalMembers(cache);
    }

    // This covers both an unknown server name and a cluster with no normal members.
    if (targetMembers.isEmpty() || targetMembers == null) {
      return ResultModel.createError("No members found for cache.");
    }

    // The replies come straight from the function rather than as CliFunctionResult objects, so
    // each element is a DescribeGpfdistProtocolResult or null.
    ResultCollector<Object, List<DescribeGpfdistProtocolResult>> rc =
        getMembersFunctionExecutor(targetMembers).execute(new DescribeGpfdistProtocolFunction());

    StringBuilder builder = new StringBuilder();
    List<DescribeGpfdistProtocolResult> describeGpfdistProtocolResults = rc.getResult();

    if (describeGpfdistProtocolResults != null) {
      // Null replies are skipped, so two members with one null reply print a single block, and
      // all-null replies give an empty message.
      describeGpfdistProtocolResults
          .stream()
          .filter(Objects::nonNull)
          .forEach(
              res -> {
                builder.append("isSSL: " + res.isSsl() + "\n");
                builder.append("KeyStore: " + res.getKeyStore() + "\n");
                builder.append("KeyStoreType: " + res.getKeyStoreType() + "\n");
                builder.append("TrustStore: " + res.getTrustStore() + "\n");
                builder.append("TrustStoreType: " + res.getTrustStoreType() + "\n");
                builder.append("Address: " + res.getAddress() + "\n");
                builder.append("Hostname: " + res.getHostname() + "\n");
                builder.append("Port: " + res.getPort() + "\n");
                builder.append("IdleTimeout: " + res.getIdleTimeout() + "\n");
                builder.append("\n");
              });
    } else {
      // This text appears only when the collector returns no list at all; an empty list produces
      // an empty info message instead.
      builder.append("No gpfdist protocol found.");
    }

    return ResultModel.createInfo(builder.toString());
  }

  @CliAvailabilityIndicator("describe gpfdist-protocol")
  @SuppressWarnings("unused")
  public boolean gpdbCommandsAvailable() {
    // The command is listed as available only when gfsh has an online connection.
    return isOnlineCommandAvailable();
  }
}
