/*
 * Checks that a user holding only cluster and data read permissions can export a region with gpdb,
 * but is refused once the export also removes entries. This is checked both through gfsh and
 * through GpdbService in a client cache. startCluster runs first: it recreates the PostgreSQL
 * table, starts a secured locator and server, and, as a user with cluster and data permissions,
 * creates the region with its gpdb mapping. The single test then works on the empty region, so
 * every successful export counts zero entries.
 */
package io.pivotal.gemfire.gpdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.pivotal.gemfire.gpdb.service.ExportConfiguration;
import io.pivotal.gemfire.gpdb.service.ExportType;
import io.pivotal.gemfire.gpdb.service.GpdbService;

import java.util.Properties;

import org.apache.geode.cache.Region;
import org.apache.geode.cache.client.ClientCache;
import org.apache.geode.cache.client.ClientCacheFactory;
import org.apache.geode.cache.client.ClientRegionShortcut;
import org.apache.geode.distributed.DistributedMember;
import org.apache.geode.security.AuthInitialize;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Export on a cluster with Geode's SimpleSecurityManager, whose users are granted the permissions
 * their comma-separated names begin: removing the entries takes DATA:WRITE besides DATA:READ.
 */
public class ExportAuthorizationTest {

  /**
   * Given to both the locator and the server, so each member checks logins and permissions with
   * the same security manager.
   */
  private static final String SECURITY = "-Dgemfire.security-manager=org.apache.geode.examples.SimpleSecurityManager";
  private static final String READER = "clusterread,dataread";

  private static GeodeCluster cluster;

  @BeforeClass
  public static void startCluster() throws Exception {
    GeodeCluster.sql("DROP TABLE IF EXISTS i10_people", "CREATE TABLE i10_people (id integer PRIMARY KEY, name text)");
    // The server needs credentials of its own to join the secured locator.
    cluster = new GeodeCluster().startLocator(SECURITY).startServer("server1", SECURITY,
        "-Dgemfire.security-username=cluster", "-Dgemfire.security-password=cluster");
    String out = cluster.gfshAs("cluster,data", GeodeCluster.jndiBinding("i10_gpdb"),
        "create region --name=i10_people --type=PARTITION",
        "create gpdb-mapping --region=/i10_people --data-source=i10_gpdb --pdx-name=i10.Person --table=i10_people");
    // The mapping must exist before the test runs, or every export below would fail for another
    // reason.
    assertTrue(out, out.contains("| SUCCESS"));
  }

  @AfterClass
  public static void stopCluster() throws Exception {
    if (cluster != null) {
      cluster.close();
    }
  }

  @Test
  public void aReaderExportsButRemovesNoEntries() throws Exception {
    // Nothing was ever put, so a permitted export reports 0 entries.
    String out = cluster.gfshAs(READER, "export gpdb --region=/i10_people --type=UPSERT");
    assertTrue(out, out.contains("GemFire entries exported : 0"));
    out = cluster.gfshAs(READER, "export gpdb --region=/i10_people --type=UPSERT --remove-all-entries");
    // The refusal names the whole comma-separated username and the DATA:WRITE permission on the
    // region, which neither of the reader's names begins.
    assertTrue(out, out.contains(READER + " not authorized for DATA:WRITE:i10_people"));

    // Credentials forwards these properties as they are, so the servers see the reader's name as
    // both username and password, the same login gfshAs uses.
    ClientCache client = new ClientCacheFactory().addPoolLocator("127.0.0.1", cluster.getLocatorPort())
        .set("security-client-auth-init", Credentials.class.getName()).set("security-username", READER)
        .set("security-password", READER).set("log-level", "warn").create();
    try {
      Region<?, ?> region = client.createClientRegionFactory(ClientRegionShortcut.PROXY).create("i10_people");
      ExportConfiguration.Builder builder = ExportConfiguration.builder(region).setType(ExportType.UPSERT);
      assertEquals(0, GpdbService.exportRegion(builder.build()).getExportedCount());
      try {
        // The same builder is reused with removal turned on, so the permission to remove entries
        // is the only difference from the export above.
        GpdbService.exportRegion(builder.removeGemFireEntries(true).build());
        fail();
      } catch (Exception e) {
        assertTrue(e.toString(), e.toString().contains("not authorized for DATA:WRITE:i10_people"));
      }
    } finally {
      client.close();
    }
  }

  /** Hands the client's security-username and security-password to the servers. */
  public static class Credentials implements AuthInitialize {
    @Override
    public Properties getCredentials(Properties properties, DistributedMember server, boolean isPeer) {
      // The properties come back unchanged, so whatever security-username and security-password
      // the client cache was created with serve as its credentials.
      return properties;
    }
  }
}
