/*
 * Configures the gpfdist listener on all normal members and records the setting in cluster
 * configuration. The optional port spec is parsed, and ConfigureGpfdistProtocolFunction runs on
 * every member. Each reply is then checked: on the first ERROR, checkForFailure has
 * restoreConfiguration replay each member's returned Arguments to that member, and the result is
 * marked ERROR with no config object. On success a GpfdistCacheElement is attached to the result.
 * SingleGfshCommand hands that element to updateConfigForGroup, which merges it with any stored
 * element before replacing it.
 */
package io.pivotal.gemfire.gpdb.cli;

import io.pivotal.gemfire.gpdb.functions.ConfigureGpfdistProtocolFunction;

import java.util.List;
import java.util.Set;

import org.apache.geode.cache.configuration.CacheConfig;
import org.apache.geode.distributed.DistributedMember;
import org.apache.geode.internal.cache.InternalCache;
import org.apache.geode.management.cli.Result;
import org.apache.geode.management.cli.SingleGfshCommand;
import org.apache.geode.management.internal.cli.result.model.ResultModel;
import org.apache.geode.management.internal.functions.CliFunctionResult;
import org.apache.geode.management.internal.util.ManagementUtils;
import org.apache.geode.security.ResourcePermission;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;

public class ConfigureGpfdistProtocolCommand extends SingleGfshCommand {

  private static final Logger log = LogManager.getLogger();

  @CliCommand(
    value = "configure gpfdist-protocol",
    help = "Configure gpfdist protocol for the cluster."
  )
  @SuppressWarnings("unused")
  public ResultModel configureGpfdistProtocol(
      @CliOption(
            key = "port",
            help =
                "Port number or range of port-numbers (for example 10000:11000) gpfdist should listen on.")
          String portRangeSpec,
      @CliOption(
            key = "idle-timeout",
            help = "The time in milliseconds before gpfdist times out to idle.")
          Long idleTimeout,
      @CliOption(
            key = "reset-to-defaults",
            unspecifiedDefaultValue = "false",
            specifiedDefaultValue = "true",
            help = "Resets the server to defaults when defined.")
          Boolean resetToDefault) {
    PortRange portRange = null;
    if (portRangeSpec != null) {
      // The spec, for example "10000:11000", is parsed before the cache is touched or any member
      // is contacted.
      portRange = PortRange.of(portRangeSpec);
    }
    InternalCache cache = (InternalCache) getCache();
    authorize(ResourcePermission.Resource.CLUSTER, ResourcePermission.Operation.MANAGE, "GPDB");
    final Set<DistributedMember> targetMembers = ManagementUtils.getAllNormalMembers(cache);
    // With no normal members there is nothing to configure, so the command ends before arguments
    // are built.
    if (targetMembers.isEmpty()) {
      return ResultModel.createError("No members found for cache.");
    }
    // The arguments carry the parsed range and the timeout, each null when its option was omitted,
    // plus the reset flag.
    ConfigureGpfdistProtocolFunction.Arguments args =
        new ConfigureGpfdistProtocolFunction.Arguments(
            portRange, idleTimeout, resetToDefault, true);

    List<CliFunctionResult> functionResults =
        executeAndGetFunctionResult(new ConfigureGpfdistProtocolFunction(), args, targetMembers);
    ResultModel memberStatusResult = ResultModel.createMemberStatusResult(functionResults);

    // This call both decides the outcome and, on failure, rolls members back and sets the footer.
    boolean configFailure = checkForFailure(memberStatusResult, functionResults);

    if (!configFailure) {
      GpfdistCacheElement updatedGpfdistCacheElement;
      // A reset stores an empty element. Otherwise the raw port spec string, not the parsed
      // PortRange, is stored with the timeout, and either may be null.
      if (resetToDefault) {
        updatedGpfdistCacheElement = new GpfdistCacheElement();
      } else {
        updatedGpfdistCacheElement = new GpfdistCacheElement(portRangeSpec, idleTimeout);
      }
      memberStatusResult.setConfigObject(updatedGpfdistCacheElement);
    } else {
      // No config object is set on this path, so nothing is passed on for the cluster
      // configuration update.
      memberStatusResult.setStatus(Result.Status.ERROR);
    }

    return memberStatusResult;
  }

  // go through the members. if any of them had a failure, restore the previous configuration
  boolean checkForFailure(ResultModel memberStatusResult, List<CliFunctionResult> functionResults) {
    // The first ERROR reply triggers a single rollback pass over all replies and ends the scan, so
    // later replies are not examined.
    for (CliFunctionResult result : functionResults) {
      if (result.getStatus(false) == "ERROR") {
        restoreConfiguration(functionResults);
        memberStatusResult.setFooter("Changes to configuration were not performed");
        return true;
      }
    }
    return false;
  }

  /**
   * Only replies whose result object is an Arguments instance are replayed. That object is sent
   * back unchanged as the function argument to the member that produced it.
   */
  void restoreConfiguration(List<CliFunctionResult> functionResults) {
    // applying old args to restore configuration of affected members
    for (CliFunctionResult result : functionResults) {
      if (result.getResultObject() instanceof ConfigureGpfdistProtocolFunction.Arguments) {
        // The reply holds only the member's id or name, so the member is looked up again in the
        // cache before the function can target it.
        final String[] memberList = {result.getMemberIdOrName()};
        final Set<DistributedMember> targetMembers =
            ManagementUtils.findMembers(null, memberList, (InternalCache) getCache());
        if (targetMembers.isEmpty()) {
          // previous function result not considered if requested member not found on the cluster
          continue;
        }
        executeAndGetFunctionResult(
            new ConfigureGpfdistProtocolFunction(), result.getResultObject(), targetMembers);
      }
    }
  }

  /**
   * Merges the new element into the stored one. A null port or idle timeout is filled from the
   * existing element, so running with only --idle-timeout 5000 over a stored port "10000:11000"
   * keeps that port. The old element is then removed and the merged one added, leaving one element
   * with that id.
   */
  @Override
  public boolean updateConfigForGroup(
      String groupName, CacheConfig cacheConfig, Object configObject) {
    GpfdistCacheElement newCacheElement = (GpfdistCacheElement) configObject;
    GpfdistCacheElement existingCacheElement =
        cacheConfig.findCustomCacheElement(newCacheElement.getId(), GpfdistCacheElement.class);

    if (newCacheElement.getPort() == null && existingCacheElement != null) {
      newCacheElement.setPort(existingCacheElement.getPort());
    }
    if (newCacheElement.getIdleTimeout() == null && existingCacheElement != null) {
      newCacheElement.setIdleTimeout(existingCacheElement.getIdleTimeout());
    }

    if (existingCacheElement != null) {
      cacheConfig.getCustomCacheElements().remove(existingCacheElement);
    }

    cacheConfig.getCustomCacheElements().add(newCacheElement);
    return true;
  }

  /**
   * The command is listed as available only when gfsh has an online connection.
   */
  @CliAvailabilityIndicator("configure gpfdist-protocol")
  @SuppressWarnings("unused")
  public boolean gpdbCommandsAvailable() {
    return isOnlineCommandAvailable();
  }
}
