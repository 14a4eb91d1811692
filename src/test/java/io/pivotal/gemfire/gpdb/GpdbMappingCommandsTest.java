/*
 * Exercises the gpdb-mapping gfsh commands against one locator and server1, which all tests share,
 * so each test uses region names of its own. startCluster recreates the PostgreSQL schema and
 * tables that the mappings point at, starts the cluster and binds the data source gpdb. Tests
 * check gfsh output, and the cluster configuration XML that clusterConfiguration exports. No
 * method order is fixed, and one test stops server1 after starting a second server, so no other
 * test can count on server1 running.
 */
package io.pivotal.gemfire.gpdb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.geode.cache.client.ClientCache;
import org.apache.geode.cache.client.ClientCacheFactory;
import org.apache.geode.cache.client.ClientRegionShortcut;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * create, describe, list and destroy gpdb-mapping through gfsh against a locator with cluster
 * configuration and its servers.
 */
public class GpdbMappingCommandsTest {

  private static GeodeCluster cluster;

  @BeforeClass
  public static void startCluster() throws Exception {
    // i6.keyed has three rows for the schema-qualified import. i6_person has two rows and backs
    // most mappings. i6_nokey has no primary key, which makes --id necessary. i6_bytes has a
    // smallint column for a PDX byte field.
    GeodeCluster.sql("DROP TABLE IF EXISTS i6_person, i6_nokey, i6_bytes", "DROP SCHEMA IF EXISTS i6 CASCADE",
        "CREATE SCHEMA i6", "CREATE TABLE i6.keyed (id integer PRIMARY KEY, name text)",
        "INSERT INTO i6.keyed VALUES (1, 'x'), (2, 'y'), (3, 'z')",
        "CREATE TABLE i6_person (id integer PRIMARY KEY, name varchar(20), age integer)",
        "INSERT INTO i6_person VALUES (1, 'ann', 30), (2, 'bob', 40)",
        "CREATE TABLE i6_nokey (code integer, label text)", "CREATE TABLE i6_bytes (id integer PRIMARY KEY, b smallint)");
    cluster = new GeodeCluster().startLocator().startServer("server1");
    // Bound once here, and used by every test as --data-source=gpdb.
    gfsh(GeodeCluster.jndiBinding("gpdb"));
  }

  @AfterClass
  public static void stopCluster() throws Exception {
    if (cluster != null) {
      cluster.close();
    }
  }

  @Test
  public void createStoresTheMappingInClusterConfigurationWithIdsFromKeyOrOption() throws Exception {
    // i6_person has a primary key, so its mapping takes no --id. i6_nokey has none, so its mapping
    // names the code field.
    String out = gfsh("create region --name=i6_create --type=PARTITION",
        "create gpdb-mapping --region=/i6_create --data-source=gpdb --pdx-name=i6.Person --table=i6_person",
        "create region --name=i6_createid --type=PARTITION",
        "create gpdb-mapping --region=/i6_createid --data-source=gpdb --pdx-name=i6.Nokey --table=i6_nokey --id=code");
    assertFalse(out, out.contains("ERROR"));
    String xml = clusterConfiguration();
    // Without --id the stored id is the table's primary key, with --id the field given.
    assertTrue(xml, Pattern.compile("<region name=\"i6_create\".*?<gpdb:store datasource=\"gpdb\""
        + " writable-external-table-protocol=\"gpfdist\">\\s*<gpdb:pdx name=\"i6.Person\" schema=\"public\""
        + " table=\"i6_person\">\\s*<gpdb:id>\\s*<gpdb:field ref=\"id\"/>", Pattern.DOTALL).matcher(xml).find());
    // The field ref must be code, the field given with --id, since the table has no key to take it
    // from.
    assertTrue(xml, Pattern.compile("<region name=\"i6_createid\".*?<gpdb:pdx name=\"i6.Nokey\""
        + " schema=\"public\" table=\"i6_nokey\">\\s*<gpdb:id>\\s*<gpdb:field ref=\"code\"/>",
        Pattern.DOTALL).matcher(xml).find());
  }

  @Test
  public void withoutIdASchemaQualifiedTableGivesItsPrimaryKey() throws Exception {
    // The import can only find 3 entries if the mapping resolved the table inside schema i6 and
    // took its primary key.
    String out = gfsh("create region --name=i6_schema --type=PARTITION",
        "create gpdb-mapping --region=/i6_schema --data-source=gpdb --pdx-name=i6.Keyed --table=i6.keyed",
        "import gpdb --region=/i6_schema");
    assertTrue(out, out.contains("GemFire entries imported : 3"));
  }

  /** A member's generated cache.xml holds the ids create gpdb-mapping took from the primary key. */
  @Test
  public void exportConfigWritesTheMappingsIds() throws Exception {
    gfsh("create region --name=i6_config --type=PARTITION",
        "create gpdb-mapping --region=/i6_config --data-source=gpdb --pdx-name=i6.Config --table=i6_person",
        "export config --dir=" + cluster.getDir().resolve("i6-config"));
    // Each running server writes its own; server1 may have been stopped by another test.
    String xml = "";
    try (Stream<Path> files = Files.list(cluster.getDir().resolve("i6-config"))) {
      // A Stream cannot be the target of a for-each loop, so its iterator is adapted through an
      // Iterable.
      for (Path file : (Iterable<Path>) files::iterator) {
        xml += new String(Files.readAllBytes(file));
      }
    }
    // In the member's cache.xml the id is a field attribute on gpdb:id, not the nested gpdb:field
    // ref kept in cluster configuration.
    assertTrue(xml, Pattern.compile("<gpdb:pdx name=\"i6.Config\" schema=\"public\" table=\"i6_person\">\\s*"
        + "<gpdb:id field=\"id\"/>").matcher(xml).find());
  }

  /** Without a class, the fields are those of the newest PDX type of the name, a byte among them. */
  @Test
  public void createTakesTheFieldsOfARegisteredPdxTypeWithAByte() throws Exception {
    gfsh("create region --name=i6_bytes --type=PARTITION");
    // The client puts one PdxInstance only so that the PDX type i6.Bytes, with its byte field, is
    // registered before the mapping is created.
    ClientCache client = new ClientCacheFactory().addPoolLocator("127.0.0.1", cluster.getLocatorPort())
        .set("log-level", "warn").create();
    try {
      client.createClientRegionFactory(ClientRegionShortcut.PROXY).create("i6_bytes")
          .put(1, client.createPdxInstanceFactory("i6.Bytes").writeInt("id", 1).writeByte("b", (byte) 7).create());
    } finally {
      client.close();
    }
    String out = gfsh("create gpdb-mapping --region=/i6_bytes --data-source=gpdb --pdx-name=i6.Bytes --table=i6_bytes",
        "describe gpdb-mapping --region=/i6_bytes");
    // The columns are field, column, database type and Java type: the byte field b maps to the
    // int2 column b.
    assertTrue(out, Pattern.compile("b +\\| b +\\| int2 +\\| byte").matcher(out).find());
  }

  @Test
  public void describeShowsFieldsColumnsAndTypes() throws Exception {
    String out = gfsh("create region --name=i6_describe --type=PARTITION",
        "create gpdb-mapping --region=/i6_describe --data-source=gpdb --pdx-name=i6.Person --table=i6_person",
        "describe gpdb-mapping --region=/i6_describe");
    // Rows appear in table column order, and id shows the primitive int while the other columns
    // show their boxed classes.
    assertTrue(out, Pattern.compile("id +\\| id +\\| int4 +\\| int *\n"
        + "name +\\| name +\\| varchar +\\| class java.lang.String\n"
        + "age +\\| age +\\| int4 +\\| class java.lang.Integer").matcher(out).find());
  }

  @Test
  public void listShowsEachMappingUntilItsRegionIsDestroyed() throws Exception {
    String out = gfsh("create region --name=i6_list --type=PARTITION",
        "create gpdb-mapping --region=/i6_list --data-source=gpdb --pdx-name=i6.Listed --table=i6_person",
        "list gpdb-mapping");
    // The row gives region, PDX name and table.
    assertTrue(out, Pattern.compile("i6_list +\\| i6.Listed +\\| i6_person").matcher(out).find());
    // The mapping's cache listener drops the Store with its region.
    out = gfsh("destroy region --name=/i6_list", "list gpdb-mapping");
    // destroy region must succeed; the check below then shows the mapping went with the region.
    assertTrue(out, out.contains("destroyed successfully"));
    assertFalse(out, out.contains("i6.Listed"));
  }

  @Test
  public void destroyRemovesTheMappingFromServersAndClusterConfiguration() throws Exception {
    String out = gfsh("create region --name=i6_destroy --type=PARTITION",
        "create gpdb-mapping --region=/i6_destroy --data-source=gpdb --pdx-name=i6.Gone --table=i6_person",
        "describe region --name=/i6_destroy",
        "destroy gpdb-mapping --region=/i6_destroy");
    // create gpdb-mapping attaches a GpdbCacheListener to the region, which describe region lists.
    assertTrue(out, out.contains("GpdbCacheListener"));
    assertTrue(out, out.contains("Destroyed mapping for region /i6_destroy"));
    // destroy gpdb-mapping must also take the listener off, while the region itself stays.
    out = gfsh("describe region --name=/i6_destroy", "list gpdb-mapping", "describe gpdb-mapping --region=/i6_destroy");
    assertFalse(out, out.contains("GpdbCacheListener"));
    assertFalse(out, out.contains("i6.Gone"));
    assertTrue(out, out.contains("No mappings found for the region /i6_destroy"));
    assertFalse(clusterConfiguration().contains("i6.Gone"));
  }

  @Test
  public void createAndDestroyOnASubregionChangeItsClusterConfiguration() throws Exception {
    String out = gfsh("create region --name=/i6_parent --type=REPLICATE",
        "create region --name=/i6_parent/child --type=PARTITION",
        "create gpdb-mapping --region=/i6_parent/child --data-source=gpdb --pdx-name=i6.Child --table=i6_person");
    assertFalse(out, out.contains("ERROR"));
    // The tempered group (?:(?!</region>).)* stops the match at the child's closing tag, so a
    // gpdb:pdx in any later region cannot satisfy it.
    Pattern childStore = Pattern.compile("<region name=\"child\"(?:(?!</region>).)*<gpdb:pdx name=\"i6.Child\"",
        Pattern.DOTALL);
    assertTrue(childStore.matcher(clusterConfiguration()).find());
    out = gfsh("destroy gpdb-mapping --region=/i6_parent/child");
    assertTrue(out, out.contains("Destroyed mapping for region /i6_parent/child"));
    assertFalse(clusterConfiguration().contains("i6.Child"));
  }

  @Test
  public void aServerStartedLaterGetsTheMappingAndImportsThroughIt() throws Exception {
    gfsh("create region --name=i6_late --type=PARTITION",
        "create gpdb-mapping --region=/i6_late --data-source=gpdb --pdx-name=i6.Late --table=i6_person");
    // A server joining a configured cluster binds the default cache server port unless told not to.
    cluster.startServer("late", "--disable-default-server");
    // With the first server gone, the late one answers alone.
    String out = gfsh("stop server --name=server1", "describe gpdb-mapping --region=/i6_late",
        "import gpdb --region=/i6_late");
    // describe and import succeed while server1 is stopped, so the late server must have received
    // the mapping from cluster configuration. i6_person has 2 rows.
    assertTrue(out, Pattern.compile("age +\\| age +\\| int4").matcher(out).find());
    assertTrue(out, out.contains("GemFire entries imported : 2"));
  }

  @Test
  public void errorsKeepTheirWordingAndChangeNothing() throws Exception {
    gfsh("create region --name=i6_error --type=PARTITION");
    // Each command fails for a different reason: a region missing from cluster configuration, an
    // unknown data source, a table without a primary key, and describe and destroy on a region
    // with no mapping.
    String out = script(
        "create gpdb-mapping --region=/i6_none --data-source=gpdb --pdx-name=i6.E --table=i6_person",
        "create gpdb-mapping --region=/i6_error --data-source=nods --pdx-name=i6.E --table=i6_person",
        "create gpdb-mapping --region=/i6_error --data-source=gpdb --pdx-name=i6.E --table=i6_nokey",
        "describe gpdb-mapping --region=/i6_error",
        "destroy gpdb-mapping --region=/i6_error");
    assertTrue(out, out.contains("Region /i6_none not defined in cluster config"));
    assertTrue(out, out.contains("Datasource nods not defined in cluster config"));
    assertTrue(out, out.contains("| ERROR  | Table i6_nokey lacks a primary key. Please use the --id option."));
    assertTrue(out, out.contains("No mappings found for the region /i6_error"));
    assertTrue(out, out.contains("Could not find GPDB mapping for region /i6_error in the Cluster Configuration."));
    // None of the five commands may report PASSED.
    assertFalse(out, out.contains("PASSED"));
    // A failed create must not leave the mapping in cluster configuration.
    assertFalse(clusterConfiguration().contains("i6.E"));
  }

  private static String gfsh(String... commands) throws Exception {
    return cluster.gfsh(commands);
  }

  /** Runs the commands as a gfsh script that goes on after errors. */
  private static String script(String... commands) throws Exception {
    // Every call overwrites the same script file.
    Path file = cluster.getDir().resolve("i6.gfsh");
    Files.write(file, String.join("\n", commands).getBytes());
    return gfsh("run --file=" + file + " --continue-on-error=true");
  }

  private static String clusterConfiguration() throws Exception {
    // Deleting first means a failed export cannot leave an earlier call's file to be read as if it
    // were current.
    Path file = cluster.getDir().resolve("i6-cluster.xml");
    Files.deleteIfExists(file);
    gfsh("export cluster-configuration --xml-file=" + file);
    return new String(Files.readAllBytes(file));
  }
}
