/*
 * Tests importing Greenplum tables into Geode regions through gfsh and through GpdbService.
 * Imports run from a client proxy region and from a member cache built from an XML file. One
 * locator and server, started once in startCluster, are shared by all tests, together with the
 * tables, role, regions and mappings made there. Tests that need fresh table contents truncate or
 * insert before importing, because the shared state persists between them. The cluster is closed
 * and the role dropped after the last test.
 */
package io.pivotal.gemfire.gpdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.pivotal.gemfire.gpdb.gpfdist.Gpfdist;
import io.pivotal.gemfire.gpdb.operations.OperationException;
import io.pivotal.gemfire.gpdb.service.ExportConfiguration;
import io.pivotal.gemfire.gpdb.service.ExportType;
import io.pivotal.gemfire.gpdb.service.GpdbService;
import io.pivotal.gemfire.gpdb.service.ImportConfiguration;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheWriterException;
import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.client.ClientCache;
import org.apache.geode.cache.client.ClientCacheFactory;
import org.apache.geode.cache.client.ClientRegionShortcut;
import org.apache.geode.cache.util.CacheWriterAdapter;
import org.apache.geode.pdx.PdxInstance;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Import of a table into a region: through gfsh, through GpdbService from a client and from a
 * member, with listeners, every column type and the worded errors.
 */
public class ImportTest {

  /**
   * Shared by every test. It stays null if startup fails before the cluster is created, which
   * stopCluster checks.
   */
  private static GeodeCluster cluster;

  @BeforeClass
  public static void startCluster() throws Exception {
    // Everything is dropped first so a rerun starts clean. In i4_people, row 1 holds ordinary
    // values, row 2 the opposite extremes and NULL in every nullable column, and row 3 the other
    // extremes with zeros and an empty string. The text value carries a backslash, a control
    // character and a newline to check they survive the transfer. i4_big has no primary key, so
    // duplicate ids can exist and its mapping names the id explicitly.
    GeodeCluster.sql("DROP TABLE IF EXISTS i4_people, i4_pair, i4_log, i4_stamp, i4_big", "DROP ROLE IF EXISTS i4_gone",
        "CREATE ROLE i4_gone LOGIN", "CREATE TABLE i4_log (n serial, ev text)",
        "CREATE TABLE i4_people (id int PRIMARY KEY, i2 smallint NOT NULL, i8 bigint NOT NULL, f4 real NOT NULL,"
            + " f8 float8 NOT NULL, ok boolean NOT NULL, n int, s smallint, l bigint, num numeric(8,3), r real,"
            + " d float8, yes boolean, t text, v varchar(8), dt date, ts timestamp)",
        "INSERT INTO i4_people VALUES (1, 7, 9000000000, 1.5, 2.25, true, 5, -3, -9000000000, 12.345, -1e10, 1e-300,"
            + " true, E'a\\\\b\\x1fc\\nd', '\u00e9\u20ac', '2024-02-29', '2024-02-29 13:14:15.123'),"
            + " (2, -32768, 9223372036854775807, -0.5, -1e-5, false, NULL, NULL, NULL, NULL, NULL, NULL, NULL,"
            + " NULL, NULL, NULL, NULL), (3, 32767, -9223372036854775808, 3.25, 0, false, -2147483648, 0, 0, -0.5,"
            + " 0.25, -2.5, false, '', 'x', '1969-12-31', '1999-12-31 23:59:59')",
        "CREATE TABLE i4_pair (a int, b text, v numeric, PRIMARY KEY (a, b))",
        "INSERT INTO i4_pair VALUES (1, 'x', 0.5), (1, 'y', 2)",
        "CREATE TABLE i4_stamp (id int PRIMARY KEY, at timestamptz)",
        "INSERT INTO i4_stamp VALUES (1, '2020-01-01 10:00:00.123456+01')", "CREATE TABLE i4_big (id int, name text)");
    cluster = new GeodeCluster().startLocator().startServer("server1");
    String binding = "create jndi-binding --type=SIMPLE --jdbc-driver-class=" + GeodeCluster.STUB_DRIVER
        + " --connection-url=" + GeodeCluster.STUB_URL;
    // The three bindings share a driver and URL but differ in user, and i4_one also appends
    // segments=1 to the URL. i4_nomap gets a region but no mapping. i4_gone maps i4_pair under the
    // role that is later barred from logging in.
    String out = cluster.gfsh(binding + " --name=i4_gpdb --username=postgres",
        binding + " --name=i4_gone --username=i4_gone", binding + "?segments=1 --name=i4_one --username=postgres",
        "create region --name=i4_people --type=PARTITION", "create region --name=i4_gone --type=PARTITION",
        "create region --name=i4_nomap --type=PARTITION",
        "create region --name=i4_big --type=PARTITION --cache-writer=" + Refusing.class.getName(),
        "create gpdb-mapping --region=/i4_people --data-source=i4_gpdb --pdx-name=i4.Person --table=i4_people",
        "create gpdb-mapping --region=/i4_gone --data-source=i4_gone --pdx-name=i4.Gone --table=i4_pair",
        "create gpdb-mapping --region=/i4_big --data-source=i4_one --pdx-name=i4.Big --table=i4_big --id=id");
    // Counts occurrences of "| SUCCESS" through split. Three matches give four pieces, so
    // subtracting one yields 3.
    assertEquals(out, 3, out.split("\\| SUCCESS").length - 1);
    // The mapping was made while the role could connect; now it cannot.
    GeodeCluster.sql("ALTER ROLE i4_gone NOLOGIN");
  }

  @AfterClass
  public static void stopCluster() throws Exception {
    if (cluster != null) {
      cluster.close();
    }
    // Runs even if the cluster never started, so the role does not outlive the test class.
    GeodeCluster.sql("DROP ROLE IF EXISTS i4_gone");
  }

  @Test
  public void gfshImportPrintsTheRowCount() throws Exception {
    String out = cluster.gfsh("import gpdb --region=/i4_people");
    // Matches the three rows inserted into i4_people during setup.
    assertTrue(out, out.contains("GemFire entries imported : 3"));
  }

  @Test
  public void clientImportFiresTheListenersAndConvertsEveryColumnType() throws Exception {
    // Clears earlier events so the log read below holds only this import's events.
    GeodeCluster.sql("TRUNCATE i4_log");
    ClientCache client = new ClientCacheFactory().addPoolLocator("127.0.0.1", cluster.getLocatorPort())
        .set("log-level", "warn").create();
    try {
      // A PROXY region keeps nothing locally, so every get below is answered by the server.
      Region<Integer, PdxInstance> region =
          client.<Integer, PdxInstance>createClientRegionFactory(ClientRegionShortcut.PROXY).create("i4_people");
      // Both listeners write to the same table, so operation events and row events land in one
      // ordered sequence.
      ImportConfiguration configuration = ImportConfiguration.builder(region)
          .addOperationEventListener(new EventLog("i4_log")).addRowEventListener(new EventLog("i4_log")).build();
      assertEquals(3, GpdbService.importRegion(configuration).getImportedCount());

      String log = EventLog.read("i4_log");
      // Expects the type and external table events to wrap six row events, followed by the commit
      // pair. Six means a before and an after event for each of the three rows, which the next
      // line confirms by counting three "row>" markers.
      assertTrue(log, log.matches("beforeType beforeExternalTable( row[<>]){6} afterExternalTable afterType"
          + " beforeCommit afterCommit"));
      assertEquals(log, 3, log.split("row>").length - 1);

      // Field order follows the table's column order.
      assertEquals(Arrays.asList("id", "i2", "i8", "f4", "f8", "ok", "n", "s", "l", "num", "r", "d", "yes", "t",
          "v", "dt", "ts"), region.get(1).getFieldNames());
      // Checks the Java type chosen for each column type: smallint gives Short, bigint Long, real
      // Float, float8 Double, numeric BigDecimal, date java.sql.Date and timestamp Timestamp.
      assertEquals(Arrays.asList(1, (short) 7, 9000000000L, 1.5f, 2.25, true, 5, (short) -3, -9000000000L,
          new BigDecimal("12.345"), -1e10f, 1e-300, true, "a\\b\u001fc\nd", "\u00e9\u20ac",
          Date.valueOf("2024-02-29"), Timestamp.valueOf("2024-02-29 13:14:15.123")), values(region.get(1)));
      // Row 2's nullable columns come back as null, not as zero or false.
      assertEquals(Arrays.asList(2, (short) -32768, Long.MAX_VALUE, -0.5f, -1e-5, false, null, null, null, null,
          null, null, null, null, null, null, null), values(region.get(2)));
      // numeric(8,3) stores -0.5 as -0.500. BigDecimal.equals compares scale, so the expected
      // value must be "-0.500", not "-0.5".
      assertEquals(Arrays.asList(3, (short) 32767, Long.MIN_VALUE, 3.25f, 0.0, false, Integer.MIN_VALUE,
          (short) 0, 0L, new BigDecimal("-0.500"), 0.25f, -2.5, false, "", "x", Date.valueOf("1969-12-31"),
          Timestamp.valueOf("1999-12-31 23:59:59")), values(region.get(3)));
    } finally {
      client.close();
    }
  }

  /**
   * Rows reach the region in batches of 512K characters, the rest at the end. Of two rows with one
   * id the later wins, and a batch the region refuses fails the import. Key 112 is in the last of
   * the 113 buckets, so a batch puts it last.
   */
  @Test
  public void laterRowsWinOverEarlierBatchesAndARefusedBatchFailsTheImport() throws Exception {
    // Ids 113 to 640 are 528 rows, each with a 1000-character name, about 528,000 characters in
    // all. That is more than one 512K batch, so at least two batches are sent.
    String batch = "INSERT INTO i4_big SELECT g, repeat('x', 1000) FROM generate_series(113, 640) g";
    // Key 112 is inserted twice, with 'old' before the batch and 'new' after it, so the later row
    // has to overwrite the earlier one.
    GeodeCluster.sql("INSERT INTO i4_big VALUES (112, 'old')", batch, "INSERT INTO i4_big VALUES (112, 'new')");
    ClientCache client = new ClientCacheFactory().addPoolLocator("127.0.0.1", cluster.getLocatorPort())
        .set("log-level", "warn").create();
    try {
      Region<Integer, PdxInstance> region =
          client.<Integer, PdxInstance>createClientRegionFactory(ClientRegionShortcut.PROXY).create("i4_big");
      GpdbService.importRegion(ImportConfiguration.builder(region).build());
      assertEquals("new", region.get(112).getField("name"));

      // This time the refused row is inserted before the batch. The Refusing writer on i4_big
      // throws when that entry is stored.
      GeodeCluster.sql("TRUNCATE i4_big", "INSERT INTO i4_big VALUES (112, 'refused')", batch);
      try {
        GpdbService.importRegion(ImportConfiguration.builder(region).build());
        fail();
      } catch (OperationException e) {
        // The cache writer's message ends up inside the OperationException message.
        assertTrue(e.getMessage(), e.getMessage().contains("refused"));
      }
    } finally {
      client.close();
    }
  }

  /** A cache writer that refuses entries named "refused". */
  public static class Refusing extends CacheWriterAdapter<Object, PdxInstance> {
    @Override
    public void beforeCreate(EntryEvent<Object, PdxInstance> event) {
      // The field is read from the PdxInstance value. Every other name passes unchanged.
      if ("refused".equals(event.getNewValue().getField("name"))) {
        throw new CacheWriterException("refused");
      }
    }

    @Override
    public void beforeUpdate(EntryEvent<Object, PdxInstance> event) {
      // Updates get the same check, so replacing an existing entry with a refused value also
      // fails.
      beforeCreate(event);
    }
  }

  @Test
  public void memberImportKeysByMapForSeveralIdsAndRefusesNoIdsAndUnknownResources() throws Exception {
    // memberCache builds a new member each time, and the finally block closes it.
    Cache cache = memberCache();
    try {
      Region<Map<String, Object>, PdxInstance> pair = cache.getRegion("i4_pair");
      // i4_pair has two rows, both with a = 1.
      assertEquals(2, GpdbService.importRegion(ImportConfiguration.builder(pair).build()).getImportedCount());
      // With a two-column key, the region key is a map from column name to value; {a=1, b=y}
      // selects the row whose v is 2.
      Map<String, Object> key = new HashMap<>();
      key.put("a", 1);
      key.put("b", "y");
      // An unscaled numeric keeps the scale as stored, so 2 compares equal to BigDecimal("2").
      assertEquals(new BigDecimal("2"), pair.get(key).getField("v"));

      try {
        GpdbService.importRegion(ImportConfiguration.builder(cache.getRegion("i4_noid")).build());
        fail();
      } catch (OperationException e) {
        // Exact message for importing a region whose mapping has no id field.
        assertEquals("IMPORT: Could not perform Import without an Id Field in <gpdb:id>", e.getMessage());
      }

      // Greenplum posting rows for a resource this member does not hold.
      HttpURLConnection post = (HttpURLConnection) new URL(
          "http://127.0.0.1:" + Gpfdist.getInstance(false).getPort() + "/i4_unknown").openConnection();
      post.setRequestMethod("POST");
      post.setDoOutput(true);
      // Each pair is split on ':' into a header name and value, with X-GP- prefixed. For example,
      // "XID:1" becomes header X-GP-XID with value 1.
      for (String header : new String[] {"PROTO:0", "XID:1", "SEGMENT-ID:0", "SEGMENT-COUNT:1"}) {
        post.setRequestProperty("X-GP-" + header.split(":")[0], header.split(":")[1]);
      }
      post.getOutputStream().write("1\u001fz\u001f1\n".getBytes(StandardCharsets.UTF_8));
      // getResponseCode sends the request and reads the status.
      assertEquals(404, post.getResponseCode());
      // For an error status the body is read from getErrorStream.
      String body = new String(post.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(body, body.contains("resource not found."));
    } finally {
      cache.close();
    }
  }

  /** Greenplum prints a timestamptz with up to six fraction digits and an offset. */
  @Test
  public void memberImportsAndExportsASubregionWithMicrosecondTimestamps() throws Exception {
    Cache cache = memberCache();
    try {
      Region<Integer, PdxInstance> child = cache.getRegion("/i4_parent/i4_child");
      assertEquals(1, GpdbService.importRegion(ImportConfiguration.builder(child).build()).getImportedCount());
      // The stored 10:00:00.123456+01 is 09:00:00.123456 UTC. The millisecond Date keeps
      // 09:00:00.123 and drops the last three digits.
      assertEquals(Instant.parse("2020-01-01T09:00:00.123Z").toEpochMilli(),
          ((java.util.Date) child.get(1).getField("at")).getTime());
      // Clears the column so the export has to write the value back itself.
      GeodeCluster.sql("UPDATE i4_stamp SET at = NULL");
      GpdbService.exportRegion(ExportConfiguration.builder(child).setType(ExportType.UPDATE).build());
      // The comparison is done as timestamptz. "t" is true, showing the exported instant has the
      // UTC offset applied and millisecond precision.
      assertEquals("t", GeodeCluster.query("SELECT at = '2020-01-01 09:00:00.123+00' FROM i4_stamp"));
    } finally {
      cache.close();
    }
  }

  @Test
  public void gfshImportReportsAMissingMappingAndADataSourceThatCannotConnect() throws Exception {
    String out = cluster.gfsh("import gpdb --region=/i4_nomap");
    // i4_nomap has a region but no gpdb mapping.
    assertTrue(out, out.contains("GPDB mapping is not configured for region i4_nomap"));
    out = cluster.gfsh("import gpdb --region=/i4_gone");
    // The i4_gone role was set to NOLOGIN after its mapping was created, so connecting fails.
    assertTrue(out, out.contains("Unable to connect to Greenplum with provided datasource; FATAL: role \"i4_gone\""));
  }

  private Cache memberCache() {
    // Joins through the test locator but takes its regions from i4-member.xml instead of cluster
    // configuration.
    return new CacheFactory().set("locators", "localhost[" + cluster.getLocatorPort() + "]")
        .set("use-cluster-configuration", "false").set("log-level", "warn")
        .set("cache-xml-file", getClass().getResource("/i4-member.xml").getPath()).create();
  }

  /**
   * Values are listed in getFieldNames order, so they line up with the field-name list checked in
   * the client test.
   */
  private static List<Object> values(PdxInstance instance) {
    List<Object> values = new ArrayList<>();
    for (String field : instance.getFieldNames()) {
      values.add(instance.getField(field));
    }
    return values;
  }
}
