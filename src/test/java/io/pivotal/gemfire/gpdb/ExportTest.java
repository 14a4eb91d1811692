/*
 * Drives exports of a PARTITION region into a PostgreSQL table with each ExportType, and checks
 * both the returned counts and the table's rows afterwards. Before any test, the class recreates
 * the tables and starts a locator whose PDX is read-serialized, then one server. It then creates
 * the region and its mapping keyed on id, and joins this JVM as a second member. Each test calls
 * reset to put the table back to rows 1, 2 and 100 and fill the region with chosen ids, then
 * exports and compares rows() with strings built from the constants. The last test by name closes
 * the member and swaps the shared region field for a client PROXY region.
 */
package io.pivotal.gemfire.gpdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.pivotal.gemfire.gpdb.operations.OperationException;
import io.pivotal.gemfire.gpdb.service.ExportConfiguration;
import io.pivotal.gemfire.gpdb.service.ExportResult;
import io.pivotal.gemfire.gpdb.service.ExportType;
import io.pivotal.gemfire.gpdb.service.GpdbService;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.client.ClientCache;
import org.apache.geode.cache.client.ClientCacheFactory;
import org.apache.geode.cache.client.ClientRegionShortcut;
import org.apache.geode.pdx.JSONFormatter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Export of a PARTITION region holding PdxInstances of mixed field types (from a PdxInstanceFactory
 * and from JSON) to a table: through gfsh, and through GpdbService in a member (this JVM) and in a
 * client. The client test sorts last: this JVM leaves the cluster for it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExportTest {

  /**
   * The rows reset inserts, in the text form rows() returns them in.
   */
  private static final String OLD = "(1,old,0.00,1990-01-01,f,0) (2,old,0.00,1990-01-01,f,0)";
  /**
   * Odd ids come from the PdxInstanceFactory in put: amount is id.25 and score is id * 1.5, so id
   * 1 gives 1.25 and 1.5, and id 3 gives 3.25 and 4.5.
   */
  private static final String NEW1 = "(1,\"new 1\",1.25,2001-02-01,t,1.5)";
  /**
   * Even ids come from JSON: amount is id.5 and score is id, so id 2 gives 2.50 and 2. Names
   * holding a space are quoted in row text.
   */
  private static final String NEW2 = "(2,\"json 2\",2.50,2001-02-02,f,2)";
  private static final String NEW3 = "(3,\"new 3\",3.25,2001-02-03,t,4.5)";
  private static final String NEW4 = "(4,\"json 4\",4.50,2001-02-04,f,4)";
  /**
   * The leading space lets it be appended straight after another row. Id 100 is never put in the
   * region, so every export must leave this row as it is.
   */
  private static final String KEPT = " (100,kept,9.99,1980-05-05,t,1.5)";

  private static GeodeCluster cluster;
  private static Cache member;
  private static ClientCache client;
  /**
   * Refers to the member's region until the client test replaces it with a client PROXY region.
   */
  private static Region<Object, Object> region;

  @BeforeClass
  public static void startCluster() throws Exception {
    GeodeCluster.sql("DROP TABLE IF EXISTS i5_people, i5_log", "CREATE TABLE i5_log (n serial, ev text)",
        "CREATE TABLE i5_people (id integer PRIMARY KEY, name varchar(40), amount numeric(10,2), born date,"
            + " active boolean, score double precision)");
    cluster = new GeodeCluster().startLocator();
    // The servers keep the PdxInstances as they are, having no class for them.
    cluster.gfsh("configure pdx --read-serialized=true");
    cluster.startServer("server1");
    String out = cluster.gfsh(GeodeCluster.jndiBinding("i5_gpdb"),
        "create region --name=i5_people --type=PARTITION",
        "create gpdb-mapping --region=/i5_people --data-source=i5_gpdb --pdx-name=i5.Person --table=i5_people"
            + " --id=id");
    assertTrue(out, out.contains("| SUCCESS"));
    // This JVM joins as a second server member and gets the region and its mapping from the locator.
    System.setProperty("gpfdist-hostname", "127.0.0.1");
    member = new CacheFactory().set("locators", "localhost[" + cluster.getLocatorPort() + "]")
        .set("name", "i5member").set("log-level", "warn").create();
    region = member.getRegion("i5_people");
  }

  @AfterClass
  public static void stopCluster() throws Exception {
    // The client test may already have closed the member.
    if (member != null && !member.isClosed()) {
      member.close();
    }
    if (client != null) {
      client.close();
    }
    if (cluster != null) {
      cluster.close();
    }
  }

  /** Greenplum reads the rows as lines of text: a carriage return in a value is sent escaped. */
  @Test
  public void aCarriageReturnInAStringReachesTheTable() throws Exception {
    reset();
    // The JSON text holds a backslash followed by r, which the JSON parser turns into a carriage
    // return, so the stored name is a, CR, b.
    region.put(5, JSONFormatter.fromJSON("{\"id\":5,\"name\":\"a\\rb\",\"amount\":1,\"born\":\"2001-02-05\","
        + "\"active\":true,\"score\":1}"));
    // There is no row with id 5, so UPSERT inserts 1 row and updates none.
    assertCounts(1, 1, 0, 0, export(ExportType.UPSERT, false));
    assertEquals("a\rb", GeodeCluster.query("SELECT name FROM i5_people WHERE id = 5"));
  }

  @Test
  public void eachTypeWritesItsRowsAndInsertAllFailsOnDuplicateIds() throws Exception {
    reset(1, 2, 3, 4);
    // UPDATE writes only ids that already have rows: 1 and 2 are updated, 3 and 4 are skipped, and
    // nothing is inserted.
    assertCounts(4, 0, 2, 0, export(ExportType.UPDATE, false));
    assertEquals(NEW1 + " " + NEW2 + KEPT, rows());

    reset(1, 2, 3, 4);
    // INSERT_MISSING writes only ids without rows: 3 and 4 are inserted, and 1 and 2 keep their
    // old values.
    assertCounts(4, 2, 0, 0, export(ExportType.INSERT_MISSING, false));
    assertEquals(OLD + " " + NEW3 + " " + NEW4 + KEPT, rows());

    reset(1, 2, 3, 4);
    // UPSERT updates 1 and 2 and inserts 3 and 4.
    assertCounts(4, 2, 2, 0, export(ExportType.UPSERT, false));
    assertEquals(NEW1 + " " + NEW2 + " " + NEW3 + " " + NEW4 + KEPT, rows());

    // Ids 1 and 2 are in the table: nothing is written, and no entry is removed.
    reset(1, 2, 3, 4);
    try {
      // Removal is asked for, so the region size checked below also shows that a failed export
      // keeps its entries.
      export(ExportType.INSERT_ALL, true);
      fail();
    } catch (OperationException e) {
      assertEquals("ERROR: Export operation found duplicate keys in Greenplum table.", e.getMessage());
    }
    assertEquals(OLD + KEPT, rows());
    assertEquals(4, region.size());

    // Deleting only the ids below 100 clears the clash but keeps row 100, so INSERT_ALL now
    // inserts all 4.
    GeodeCluster.sql("DELETE FROM i5_people WHERE id < 100");
    assertCounts(4, 4, 0, 0, export(ExportType.INSERT_ALL, false));
    assertEquals(NEW1 + " " + NEW2 + " " + NEW3 + " " + NEW4 + KEPT, rows());
  }

  @Test
  public void gfshExportPrintsTheCountsAndRemovesTheEntries() throws Exception {
    reset(1, 2, 3, 4);
    // gfsh prints the counts in aligned label-and-colon lines, in the order matched below.
    String out = cluster.gfsh("export gpdb --region=/i5_people --type=UPDATE --remove-all-entries");
    assertTrue(out, out.contains("GemFire entries exported : 4\nGemFire entries removed  : 4\n"
        + "Greenplum rows updated   : 2\nGreenplum rows skipped   : 2\n"));
    assertEquals(NEW1 + " " + NEW2 + KEPT, rows());
    // Checked on this member's handle of the partitioned region, after gfsh removed the entries on
    // the servers.
    assertEquals(0, region.size());
  }

  @Test
  public void serviceExportsFromAMemberWithListenersAndFromAClient() throws Exception {
    reset(1, 2, 3);
    // Emptying the log table means the log read afterwards holds only this export's events.
    GeodeCluster.sql("TRUNCATE i5_log");
    ExportConfiguration configuration = ExportConfiguration.builder(region).setType(ExportType.UPSERT)
        .addOperationEventListener(new EventLog("i5_log")).addRowEventListener(new EventLog("i5_log")).build();
    // Of ids 1, 2 and 3, the first two have rows and are updated, and 3 is inserted.
    assertCounts(3, 1, 2, 0, GpdbService.exportRegion(configuration));
    assertEquals(NEW1 + " " + NEW2 + " " + NEW3 + KEPT, rows());
    String log = EventLog.read("i5_log");
    // The pattern wants the type and external-table events around exactly six row events, each
    // "row" followed by < or >, for three entries, and the commit events after them.
    assertTrue(log, log.matches("beforeType beforeExternalTable( row[<>]){6} afterExternalTable afterType"
        + " beforeCommit afterCommit"));

    // Geode allows one cache per JVM, so the server cache must be closed before a client cache can
    // be created here.
    member.close();
    client = new ClientCacheFactory().addPoolLocator("127.0.0.1", cluster.getLocatorPort())
        .set("log-level", "warn").create();
    region = client.createClientRegionFactory(ClientRegionShortcut.PROXY).create("i5_people");
    // A PROXY region keeps no entries locally, so the keys are fetched from the servers.
    region.removeAll(region.keySetOnServer());
    GeodeCluster.sql("DELETE FROM i5_people WHERE id < 100");
    // put now goes through the client region, and getRegionService returns the client cache, which
    // builds the PdxInstance for id 3.
    put(3, 4);
    configuration = ExportConfiguration.builder(region).setType(ExportType.INSERT_MISSING)
        .removeGemFireEntries(true).build();
    // With no rows below 100, both entries are inserted and then both are removed from the
    // servers.
    assertCounts(2, 2, 0, 2, GpdbService.exportRegion(configuration));
    assertEquals(NEW3 + " " + NEW4 + KEPT, rows());
    assertEquals(0, region.keySetOnServer().size());
  }

  /** Rows 1 and 2 (old values) and 100 in the table; the given ids, and only those, in the region. */
  private static void reset(int... ids) throws Exception {
    GeodeCluster.sql("TRUNCATE i5_people", "INSERT INTO i5_people VALUES (1,'old',0,'1990-01-01',false,0),"
        + " (2,'old',0,'1990-01-01',false,0), (100,'kept',9.99,'1980-05-05',true,1.5)");
    // Clears every entry before the requested ids are put, so only those ids are exported.
    region.removeAll(region.keySet());
    put(ids);
  }

  /** Odd ids from a PdxInstanceFactory under the mapping's name, even ids from JSON. */
  private static void put(int... ids) {
    for (int id : ids) {
      // born is built as 2001-02-0 followed by the id, so only ids 1 to 9 give a valid date.
      region.put(id, id % 2 == 0
          ? JSONFormatter.fromJSON("{\"id\":" + id + ",\"name\":\"json " + id + "\",\"amount\":" + id
              + ".5,\"born\":\"2001-02-0" + id + "\",\"active\":false,\"score\":" + id + "}")
          : region.getRegionService().createPdxInstanceFactory("i5.Person").writeInt("id", id)
              .writeString("name", "new " + id).writeObject("amount", new BigDecimal(id + ".25"))
              .writeDate("born", new java.util.Date(Date.valueOf("2001-02-0" + id).getTime())).writeBoolean("active", true)
              .writeDouble("score", id * 1.5).create());
    }
  }

  private static ExportResult export(ExportType type, boolean remove) throws OperationException {
    return GpdbService.exportRegion(ExportConfiguration.builder(region).setType(type)
        .removeGemFireEntries(remove).build());
  }

  private static void assertCounts(int exported, int inserted, int updated, int removed, ExportResult result) {
    // The lists are compared whole, so a failure shows all four counts at once.
    assertEquals(Arrays.asList(exported, inserted, updated, removed), Arrays.asList(result.getExportedCount(),
        result.getInsertedCount(), result.getUpdatedCount(), result.getRemovedCount()));
  }

  private static String rows() throws SQLException {
    // Each row's text form is joined with spaces in id order. An empty table gives SQL NULL, so
    // the result is null.
    return GeodeCluster.query("SELECT string_agg(t::text, ' ' ORDER BY id) FROM i5_people t");
  }
}
