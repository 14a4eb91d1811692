/*
 * Creates a mapping between a GemFire region and a Greenplum table. After write authorization, the
 * command parses the --id list and checks that cluster configuration exists and already defines
 * both the region and a JNDI binding named by the data source. Only then does
 * CreateGpdbMappingFunction run on every normal member. buildCacheElement turns the inputs into a
 * GpdbStoreConfig attached to the result, and updateConfigForGroup stores it among that region's
 * custom elements. When --id is omitted, the ids from the first successful member reply are
 * stored, so the saved mapping always lists explicit ids.
 */
package io.pivotal.gemfire.gpdb.cli;

import io.pivotal.gemfire.gpdb.functions.CreateGpdbMappingFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.geode.cache.configuration.CacheConfig;
import org.apache.geode.cache.configuration.JndiBindingsType;
import org.apache.geode.cache.configuration.RegionConfig;
import org.apache.geode.distributed.ConfigurationPersistenceService;
import org.apache.geode.distributed.DistributedMember;
import org.apache.geode.management.cli.SingleGfshCommand;
import org.apache.geode.management.internal.cli.result.model.ResultModel;
import org.apache.geode.management.internal.functions.CliFunctionResult;
import org.apache.geode.security.ResourcePermission;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.util.StringUtils;

public class CreateGpdbMappingCommand extends SingleGfshCommand {

  private static final Logger log = LogManager.getLogger();

  @CliCommand(
    value = "create gpdb-mapping",
    help =
        "Create an explicit mapping between the fields of a GemFire region and the columns of a GPDB table."
  )
  @SuppressWarnings("unused")
  public ResultModel createGpdbMapping(
      @CliOption(
            key = "data-source",
            mandatory = true,
            help = "Name for JNDI data source for GPDB JDBC connection.")
          String dataSource,
      @CliOption(
            key = "pdx-name",
            mandatory = true,
            help = "Name for GemFire PDX to parse the PDX fields.")
          String pdxName,
      @CliOption(
            key = "region",
            mandatory = true,
            help = "Path of the region to be associated with GPDB table.")
          String region,
      @CliOption(
            key = "table",
            mandatory = true,
            help =
                "Name of Greenplum table to be associated with GemFire region. The schema can be prefixed.")
          String table,
      @CliOption(
            key = "id",
            help =
                "Comma separated list of PDX field(s) to use as key(s) in the identification of a GemFire entry.")
          String id) {
    this.authorize(
        ResourcePermission.Resource.CLUSTER, ResourcePermission.Operation.WRITE, "GPDB");
    Set<DistributedMember> members = getAllNormalMembers();
    // An empty member set ends the command before any cluster configuration check.
    if (members.isEmpty()) {
      return ResultModel.createError("Region " + region + " not found on any members");
    }
    // Without --id the members take the ids from the table's primary key.
    List<String> idNames;
    if (id != null) {
      // For example, "id, name" becomes ["id", "name"].
      idNames = parseIdArgument(id);
    } else {
      // The list must be mutable because the ids a member reports are added to it after the
      // function has run.
      idNames = new ArrayList<>();
    }
    CreateGpdbMappingFunction.Arguments args =
        new CreateGpdbMappingFunction.Arguments(dataSource, pdxName, idNames, table, region);

    String regionName;
    // do some checks to verify that region is defined in cluster config, and the jndi
    // binding. If no cluster configuration available, fail!!
    if (region.startsWith("/")) {
      // The stored element uses the name without the leading slash: "/orders" becomes "orders".
      regionName = region.substring(1);
    } else {
      regionName = region;
    }
    ConfigurationPersistenceService configurationPersistenceService =
        getConfigurationPersistenceService();
    // A missing persistence service is treated the same as a missing cluster config.
    CacheConfig cacheConfig =
        configurationPersistenceService == null
            ? null
            : configurationPersistenceService.getCacheConfig(null);
    if (cacheConfig == null) {
      return ResultModel.createError("No cluster config has been defined");
    }

    RegionConfig regionConfig = cacheConfig.findRegionConfiguration(region);
    if (regionConfig == null) {
      return ResultModel.createError("Region " + region + " not defined in cluster config");
    }

    // The data source must match a binding's JNDI name exactly; the first match is enough.
    Optional<JndiBindingsType.JndiBinding> jndiBinding =
        cacheConfig
            .getJndiBindings()
            .stream()
            .filter(jb -> jb.getJndiName().equals(dataSource))
            .findFirst();

    if (!jndiBinding.isPresent()) {
      return ResultModel.createError("Datasource " + dataSource + " not defined in cluster config");
    }

    // Every configuration check passes before this point, so members are only contacted for a
    // region and data source that cluster config already knows.
    List<CliFunctionResult> results =
        executeAndGetFunctionResult(new CreateGpdbMappingFunction(), args, members);
    if (results == null) {
      return ResultModel.createError("An unknown error occurred");
    }
    // The stored mapping keeps the ids a member resolved, so members started later have them too.
    if (id == null) {
      // A successful reply's result object is cast to a list of id names, and only the first
      // successful member's list is used. If no member succeeded, idNames stays empty.
      results.stream().filter(CliFunctionResult::isSuccessful).findFirst()
          .ifPresent(r -> idNames.addAll((List<String>) r.getResultObject()));
    }
    ResultModel resultModel = ResultModel.createMemberStatusResult(results);
    // The element is built from the command inputs and attached whatever the individual member
    // outcomes were.
    GpdbStoreConfig newStoreConfig =
        buildCacheElement(dataSource, pdxName, regionName, table, idNames);
    resultModel.setConfigObject(newStoreConfig);
    return resultModel;
  }

  /**
   * Each id name becomes a field reference inside the id config. The table name is split into
   * schema and table, and the writable external table protocol is always "gpfdist".
   */
  static GpdbStoreConfig buildCacheElement(
      String datasource, String pdxName, String regionName, String tableName, List<String> idNames) {

    List<GpdbFieldRefConfig> idRefList =
        idNames
            .stream()
            .map(id -> GpdbFieldRefConfig.builder().ref(id).build())
            .collect(Collectors.toList());

    GpdbIdConfig gpdbIdConfig = GpdbIdConfig.builder().fields(idRefList).build();

    // Spring's StringUtils.split cuts at the first "." only and returns null when there is none.
    // So "sales.orders" gives schema "sales", "a.b.c" gives schema "a" and table "b.c", and
    // "orders" gets schema "public".
    final String[] schemaAndTable = StringUtils.split(tableName, ".");
    final String schema =
        schemaAndTable != null && schemaAndTable.length > 1 ? schemaAndTable[0] : "public";
    final String table =
        schemaAndTable != null && schemaAndTable.length > 1 ? schemaAndTable[1] : tableName;

    GpdbPdxConfig gpdbPdxConfig =
        GpdbPdxConfig.builder()
            .name(pdxName)
            .schema(schema)
            .table(table)
            .gpdbIdConfig(gpdbIdConfig)
            .build();
    return GpdbStoreConfig.builder()
        .region(regionName)
        .datasource(datasource)
        .writableExternalTableProtocol("gpfdist")
        .gpdbPdxConfig(gpdbPdxConfig)
        .build();
  }

  /**
   * Drops any existing mapping with the same id from the region the element's path names, then
   * adds the new one to that region config; a subregion is found by its path. If no region
   * matches, nothing is added but true is still returned.
   */
  @Override
  public boolean updateConfigForGroup(
      String group, CacheConfig cacheConfig, Object configObject) {
    GpdbStoreConfig newCacheElement = (GpdbStoreConfig) configObject;
    GpdbStoreConfig existingCacheElement = cacheConfig.findCustomRegionElement(
          newCacheElement.getRegion(), newCacheElement.getId(), GpdbStoreConfig.class);

    RegionConfig regionConfig = cacheConfig.findRegionConfiguration(newCacheElement.getRegion());
    if (regionConfig != null) {
      // Removing before adding keeps a single mapping per id in the region's custom elements.
      regionConfig.getCustomRegionElements().remove(existingCacheElement);
      regionConfig.getCustomRegionElements().add(newCacheElement);
    }
    return true;
  }

  @CliAvailabilityIndicator("create gpdb-mapping")
  @SuppressWarnings("unused")
  public boolean gpdbCommandsAvailable() {
    return isOnlineCommandAvailable();
  }

  static List<String> parseIdArgument(String ids) {
    // Entries are trimmed but not filtered. "a,,b" yields ["a", "", "b"], while a trailing comma
    // adds nothing because String.split drops trailing empty strings.
    return Stream.of(ids.split(",")).map(String::trim).collect(Collectors.toList());
  }
}
