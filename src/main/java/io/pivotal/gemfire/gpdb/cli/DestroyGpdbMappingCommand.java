package io.pivotal.gemfire.gpdb.cli;

import static io.pivotal.gemfire.gpdb.cli.GGCCliStrings.DESTROY_GPDB_MAPPING;
import static io.pivotal.gemfire.gpdb.cli.GGCCliStrings.HELP_DESTROY_GPDB_MAPPING;
import static io.pivotal.gemfire.gpdb.cli.GGCCliStrings.HELP_DESTROY_GPDB_MAPPING_REGION;

import io.pivotal.gemfire.gpdb.functions.DestroyGpdbMappingFunction;

import java.util.List;
import java.util.Set;

import org.apache.geode.cache.configuration.CacheConfig;
import org.apache.geode.cache.configuration.RegionConfig;
import org.apache.geode.distributed.ConfigurationPersistenceService;
import org.apache.geode.distributed.DistributedMember;
import org.apache.geode.internal.cache.InternalCache;
import org.apache.geode.management.cli.SingleGfshCommand;
import org.apache.geode.management.internal.cli.result.model.InfoResultModel;
import org.apache.geode.management.internal.cli.result.model.ResultModel;
import org.apache.geode.management.internal.functions.CliFunctionResult;
import org.apache.geode.management.internal.util.ManagementUtils;
import org.apache.geode.security.ResourcePermission;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;

/**
 * Command to destroy the GPDB table mapping for a given region.
 */
@SuppressWarnings("unused")
public class DestroyGpdbMappingCommand extends SingleGfshCommand {

	private static final Logger log = LogManager.getLogger();

	/**
	 * Destroy the GPDB table mapping for this region
	 *
	 * @param region Name/path of the region whose GPDB mapping is to be destroyed.
	 */
	@CliCommand(value = DESTROY_GPDB_MAPPING, help = HELP_DESTROY_GPDB_MAPPING)
	public ResultModel destroyGpdbMapping(
			@CliOption(key = {"region"}, mandatory = true,
					help = HELP_DESTROY_GPDB_MAPPING_REGION)
					String region) {

		// Checked first: a caller without CLUSTER:WRITE on GPDB is refused before any member or
		// configuration lookup runs.
		authorize(ResourcePermission.Resource.CLUSTER, ResourcePermission.Operation.WRITE, "GPDB");

		InternalCache cache = (InternalCache) getCache();
		final Set<DistributedMember> members = ManagementUtils.getAllNormalMembers(cache);

		ConfigurationPersistenceService configurationPersistenceService = getConfigurationPersistenceService();
		// A null group selects the cluster-wide configuration rather than a named group's.
		CacheConfig cacheConfig = configurationPersistenceService.getCacheConfig(null);
		if (cacheConfig == null) {
			return ResultModel.createError("No cluster config has been defined");
		}
		RegionConfig regionConfig = cacheConfig.findRegionConfiguration(region);
		if (regionConfig == null) {
			return ResultModel.createError("Region " + region + " not defined in cluster config");
		}
		// Strips one leading slash, so "/orders" becomes "orders". That form is used for the
		// custom-element lookup and passed on as the config object.
		String regionName = (region.startsWith("/") ? region.substring(1) : region);

		// check if this region has Gpdb mapping.
		GpdbStoreConfig gpdbStoreConfig = cacheConfig.findCustomRegionElement(regionName, "store", GpdbStoreConfig.class);

		if (gpdbStoreConfig == null) {
			// no mapping found for the given region
			return ResultModel.createError("Could not find GPDB mapping for region " + region + " in the Cluster Configuration.");
		}

		// The function runs on every normal member, not only those hosting the region. A null
		// result list is reported as a generic error.
		List<CliFunctionResult> results = executeAndGetFunctionResult(new DestroyGpdbMappingFunction(), region, members);
		if (results == null) {
			return ResultModel.createError("An unknown error occurred");
		}
		ResultModel resultModel = ResultModel.createMemberStatusResult(results);
		// SingleGfshCommand hands this slash-less name to updateConfigForGroup to change the
		// persisted configuration.
		resultModel.setConfigObject(regionName);
		InfoResultModel info = resultModel.addInfo();
		info.addLine("Destroyed mapping for region " + region);
		return resultModel;
	}

	/**
	 * configObject is the region name set in destroyGpdbMapping. The store element is removed from
	 * the region config that path names, a subregion included. When no element is found the config is left
	 * unchanged, and true is returned either way.
	 */
	@Override
	public boolean updateConfigForGroup(String group, CacheConfig cacheConfig, Object configObject) {

		String region = (String) configObject;
		GpdbStoreConfig existingCacheElement = cacheConfig.findCustomRegionElement("/" + region, "store", GpdbStoreConfig.class);
		if (existingCacheElement != null) {
			cacheConfig.findRegionConfiguration(region).getCustomRegionElements().remove(existingCacheElement);
		}

		return true;
	}

	@CliAvailabilityIndicator(DESTROY_GPDB_MAPPING)
	public boolean gpdbCommandsAvailable() {
		// The command is offered only while gfsh is connected to a cluster.
		return isOnlineCommandAvailable();
	}
}
