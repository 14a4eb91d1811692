/*
 * Tests gpfdist settings in three ways: a cache.xml gpdb:gpfdist element read by a cache in this
 * JVM over TLS, the configure and describe gpfdist-protocol gfsh commands against two servers, and
 * Gpfdist started directly. startCluster fills the table with 20 rows and points this JVM's TLS
 * trust at a key store path that the SSL test creates later. It then starts a locator and two
 * servers, both reading servers.xml, which gives them region i7 and a three-port gpfdist range.
 * Several tests hold a ServerSocket on a port inside a range, forcing gpfdist to skip it or fail.
 */
package io.pivotal.gemfire.gpdb;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.pivotal.gemfire.gpdb.cli.PortRange;
import io.pivotal.gemfire.gpdb.gpfdist.Gpfdist;
import io.pivotal.gemfire.gpdb.gpfdist.StartStatsDumperFunction;
import io.pivotal.gemfire.gpdb.service.ExportConfiguration;
import io.pivotal.gemfire.gpdb.service.ExportType;
import io.pivotal.gemfire.gpdb.service.GpdbService;
import io.pivotal.gemfire.gpdb.service.ImportConfiguration;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * gpfdist settings: cache.xml gpdb:gpfdist (range, SSL), configure and describe gpfdist-protocol
 * through gfsh, and the stats logger. The servers' cache.xml keeps gpfdist on 127.0.0.1.
 */
public class GpfdistProtocolTest {

  private static final String PASSWORD = "secret1";
  private static GeodeCluster cluster;
  private static Path clusterXml;

  @BeforeClass
  public static void startCluster() throws Exception {
    // generate_series gives ids 1 to 20, which is why imports and exports below count 20.
    GeodeCluster.sql("DROP TABLE IF EXISTS i7_people",
        "CREATE TABLE i7_people (id integer PRIMARY KEY, name varchar(20))",
        "INSERT INTO i7_people SELECT g, 'n' || g FROM generate_series(1, 20) g");
    cluster = new GeodeCluster();
    // Trust for this test's own https request, set before anything in this JVM uses TLS.
    Path keyStore = cluster.getDir().resolve("gpfdist.p12");
    // The key store file does not exist yet; the SSL test creates it with keytool.
    System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
    System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
    clusterXml = cluster.getDir().resolve("cluster.xml");
    // Both servers read the same xml, so each takes its own port from port, port + 1 and port + 2.
    int port = freeRange(3);
    // Port 0 lets each server's cache server pick any free port, so the two servers sharing this
    // file do not clash.
    Path xml = write("servers.xml", cacheXml("<cache-server port=\"0\" bind-address=\"127.0.0.1\"/>", "i7",
        "port=\"" + port + ":" + (port + 2) + "\"", ""));
    cluster.startLocator().startServer("server1", "-Dgemfire.cache-xml-file=" + xml)
        .startServer("server2", "-Dgemfire.cache-xml-file=" + xml);
  }

  @AfterClass
  public static void stopCluster() throws Exception {
    cluster.close();
  }

  @Test
  public void cacheXmlGpfdistWithSslServesHttpsOnTheNextFreePortOfItsRange() throws Exception {
    Path keyStore = cluster.getDir().resolve("gpfdist.p12");
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "gpfdist", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
        "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD).inheritIO().start();
    assertEquals(0, keytool.waitFor());
    // The stand-in's segments trust segDataDir/gpfdists/root.crt.
    Files.createDirectories(cluster.getDir().resolve("gpfdists"));
    // -rfc writes the certificate as PEM text.
    keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-exportcert", "-rfc", "-alias",
        "gpfdist", "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-file",
        cluster.getDir().resolve("gpfdists/root.crt").toString()).inheritIO().start();
    assertEquals(0, keytool.waitFor());
    int port = freeRange(3);
    Path xml = write("ssl.xml", cacheXml("", "i7_ssl", "port=\"" + port + ":" + (port + 2) + "\"",
        "<gpdb:ssl key-store=\"" + keyStore + "\" key-store-type=\"PKCS12\" key-store-password=\"" + PASSWORD + "\"/>"));
    Cache cache = null;
    // Holding the range's first port makes gpfdist move to port + 1.
    try (ServerSocket taken = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
      // mcast-port 0 and no locators keep this cache out of the running cluster.
      cache = new CacheFactory().set("mcast-port", "0").set("locators", "").set("cache-xml-file", xml.toString()).create();
      Gpfdist gpfdist = Gpfdist.getInstance(false);
      assertEquals(URI.create("gpfdists://127.0.0.1:" + (port + 1) + "/"), gpfdist.getBaseUri());
      HttpURLConnection https = (HttpURLConnection) new URL("https://127.0.0.1:" + (port + 1) + "/none").openConnection();
      // Any HTTP status means the TLS handshake succeeded against the trust store set in
      // startCluster. 400 is the answer to the unknown path /none.
      assertEquals(400, https.getResponseCode());
      // The stand-in reads and writes through the gpfdists:// locations.
      Region<?, ?> region = cache.getRegion("i7_ssl");
      // All 20 rows are imported. The UPSERT that follows then finds a row for every id, so all 20
      // count as updated.
      assertEquals(20, GpdbService.importRegion(ImportConfiguration.builder(region).build()).getImportedCount());
      assertEquals(20, GpdbService.exportRegion(
          ExportConfiguration.builder(region).setType(ExportType.UPSERT).build()).getUpdatedCount());
    } finally {
      if (cache != null) {
        cache.close();
      }
    }
  }

  @Test
  public void configureTakesTheNextFreePortsSavesTheSettingAndResetsToDefaults() throws Exception {
    // The test holds the first of four ports, so the two servers must take port + 1 and port + 2.
    int port = freeRange(4);
    String out;
    try (ServerSocket taken = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
      out = cluster.gfsh("configure gpfdist-protocol --port=" + port + ":" + (port + 3) + " --idle-timeout=7000",
          "describe gpfdist-protocol", "import gpdb --region=/i7", "export cluster-configuration --xml-file=" + clusterXml);
    }
    assertTrue(out, out.contains("Cluster configuration for group 'cluster' is updated."));
    // Compared as sets, since either server may take either port.
    assertEquals(out, new HashSet<>(asList(port + 1, port + 2)), new HashSet<>(ports(out)));
    // Both servers report the new timeout.
    assertEquals(out, 2, count(out, "IdleTimeout: 7000"));
    assertTrue(out, out.contains("GemFire entries imported : 20"));
    // Cluster configuration keeps the range and timeout exactly as given.
    assertTrue(read(clusterXml), read(clusterXml).contains(
        "<gpdb:gpfdist port=\"" + port + ":" + (port + 3) + "\" idle-timeout=\"7000\"/>"));

    out = cluster.gfsh("configure gpfdist-protocol --reset-to-defaults", "describe gpfdist-protocol",
        "export cluster-configuration --xml-file=" + clusterXml);
    assertEquals(out, 2, ports(out).size());
    for (int p : ports(out)) {
      // After the reset, each server's port must lie in the default range 8080 to 8280 that the
      // exported XML shows.
      assertTrue(out, p >= 8080 && p <= 8280);
    }
    assertEquals(out, 2, count(out, "IdleTimeout: 60000"));
    assertTrue(read(clusterXml).contains("<gpdb:gpfdist port=\"8080:8280\" idle-timeout=\"60000\"/>"));
  }

  @Test
  public void configureFailingOnAServerPutsBackTheEarlierSettingsOnAll() throws Exception {
    // Two separate free runs: four ports for the setting that should survive, and two for the one
    // that should fail.
    int earlier = freeRange(4);
    int port = freeRange(2);
    String out;
    // The first server to restart takes port, the test holds port + 1: the other finds its range full.
    try (ServerSocket taken = new ServerSocket(port + 1, 50, InetAddress.getByName("127.0.0.1"))) {
      // The first configure must succeed, so that the settings put back after the second fails are
      // those of the first.
      out = cluster.gfsh("configure gpfdist-protocol --port=" + earlier + ":" + (earlier + 3) + " --idle-timeout=5000",
          "configure gpfdist-protocol --port=" + port + ":" + (port + 1) + " --idle-timeout=9000");
    }
    // Both the bind error and the rollback message must reach gfsh.
    assertTrue(out, out.contains("Unable to bind on any port in"));
    assertTrue(out, out.contains("Changes to configuration were not performed"));

    out = cluster.gfsh("describe gpfdist-protocol", "export cluster-configuration --xml-file=" + clusterXml,
        "import gpdb --region=/i7", "describe gpfdist-protocol");
    // gfsh echoes each command, so splitting on the import's echo separates the describe output
    // before the import from the output after it.
    String[] beforeAndAfterImport = out.split("Executing - import gpdb");
    // Both servers are back on the first configure's timeout, 5000.
    assertEquals(out, 2, count(beforeAndAfterImport[0], "IdleTimeout: 5000"));
    assertTrue(read(clusterXml).contains(
        "<gpdb:gpfdist port=\"" + earlier + ":" + (earlier + 3) + "\" idle-timeout=\"5000\"/>"));
    // The import (re)starts gpfdist in the earlier range.
    assertEquals(out, 2, ports(beforeAndAfterImport[1]).size());
    // Every port after the import lies inside the earlier range, from earlier to earlier + 3.
    for (int p : ports(beforeAndAfterImport[1])) {
      assertTrue(out, p >= earlier && p <= earlier + 3);
    }
  }

  @Test
  public void aStartThatFindsItsRangeTakenCanBeTriedAgain() throws Exception {
    // A single port, so holding it leaves the range with no free port.
    int port = freeRange(1);
    Gpfdist gpfdist = Gpfdist.getInstance(false);
    // Settings are set directly on the instance here, not read from cache.xml.
    gpfdist.setSsl(false);
    gpfdist.setAddress("127.0.0.1");
    gpfdist.setHostname("127.0.0.1");
    gpfdist.setPortRange(PortRange.of(String.valueOf(port)));
    // Holding the only port in the range makes start throw.
    try (ServerSocket taken = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
      gpfdist.start();
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to bind on any port in"));
    }
    // A failed start must leave the instance not started, or the second start could not be tried.
    assertFalse(gpfdist.isStarted());
    try {
      // The socket was released when the try block ended, so the same single port is free now.
      gpfdist.start();
      assertEquals(URI.create("gpfdist://127.0.0.1:" + port + "/"), gpfdist.getBaseUri());
    } finally {
      // Stopped so that the instance does not stay bound after the test.
      gpfdist.stop();
    }
  }

  @Test
  public void describeByNameShowsThatServersSettings() throws Exception {
    String out = cluster.gfsh("describe gpfdist-protocol --name=server1", "describe gpfdist-protocol --name=nosuch");
    // Only the output between the two commands' echoes belongs to the server1 describe.
    String one = out.substring(out.indexOf("--name=server1"), out.indexOf("--name=nosuch"));
    // One isSSL line means exactly one server answered.
    assertEquals(out, 1, count(one, "isSSL: false"));
    assertTrue(out, one.contains("Address: 127.0.0.1") && one.contains("Hostname: 127.0.0.1"));
    assertTrue(out, out.contains("No members found for cache."));
  }

  @Test
  public void startStatsDumperFunctionLogsRateLinesDuringAnExport() throws Exception {
    // The function is executed first, so that the rate lines are logged during the import and
    // export that follow.
    String out = cluster.gfsh("execute function --id=" + StartStatsDumperFunction.ID, "import gpdb --region=/i7",
        "export gpdb --region=/i7 --type=UPSERT");
    assertTrue(out, out.contains("GemFire entries exported : 20"));
    // read written deltaRead deltaWritten MB/s MB/s, with bytes written (served to the export).
    Pattern rate = Pattern.compile("\\] \\d+ \\d+ \\d+ [1-9]\\d* \\d+\\.\\d+ \\d+\\.\\d+");
    long deadline = System.currentTimeMillis() + 10_000;
    // Both servers' logs are read, since either may serve the export. The loop polls because a
    // line may reach the log after gfsh returns, and it fails after 10 seconds.
    while (!rate.matcher(read(cluster.getDir().resolve("server1/server1.log"))
        + read(cluster.getDir().resolve("server2/server2.log"))).find()) {
      assertTrue("no rate line in the server logs", System.currentTimeMillis() < deadline);
      Thread.sleep(500);
    }
  }

  @Test
  public void portRangeIsOnePortOrARange() {
    PortRange one = PortRange.of("8080");
    // A single port gives equal lower and upper bounds.
    assertEquals(asList(8080, 8080), asList(one.getLowerBound(), one.getUpperBound()));
    PortRange range = PortRange.of("10000-10010");
    assertEquals(asList(10000, 10010), asList(range.getLowerBound(), range.getUpperBound()));
    // Each must throw IllegalArgumentException: a non-number, a lower bound above the upper, a
    // bound past 65535, three parts, and an empty string.
    for (String bad : new String[] {"x", "9:8", "1:70000", "1:2:3", ""}) {
      try {
        PortRange.of(bad);
        fail(bad);
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  private static String cacheXml(String head, String region, String gpfdistAttributes, String ssl) {
    // head goes straight after the cache element, gpfdistAttributes inside gpdb:gpfdist, and ssl
    // as its child. segDataDir points at the cluster's directory, where the SSL test writes
    // gpfdists/root.crt.
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<cache xmlns=\"http://geode.apache.org/schema/cache\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
        + " xmlns:gpdb=\"http://schema.pivotal.io/gemfire/gpdb\" version=\"1.0\" xsi:schemaLocation=\""
        + "http://geode.apache.org/schema/cache http://geode.apache.org/schema/cache/cache-1.0.xsd "
        + "http://schema.pivotal.io/gemfire/gpdb http://schema.pivotal.io/gemfire/gpdb/gpdb-4.0.xsd\">" + head
        + "<jndi-bindings><jndi-binding jndi-name=\"gpdb\" type=\"SimpleDataSource\" jdbc-driver-class=\""
        + GeodeCluster.STUB_DRIVER + "\" connection-url=\"" + GeodeCluster.STUB_URL + "?segDataDir=" + cluster.getDir()
        + "\" user-name=\"postgres\"/>"
        + "</jndi-bindings><region name=\"" + region + "\" refid=\"PARTITION\"><gpdb:store datasource=\"gpdb\">"
        + "<gpdb:types><gpdb:pdx name=\"example.Person\" table=\"i7_people\"><gpdb:id field=\"id\"/><gpdb:fields>"
        + "<gpdb:field name=\"id\"/><gpdb:field name=\"name\"/></gpdb:fields></gpdb:pdx></gpdb:types></gpdb:store>"
        + "</region><gpdb:gpfdist address=\"127.0.0.1\" hostname=\"127.0.0.1\" " + gpfdistAttributes + ">" + ssl
        + "</gpdb:gpfdist></cache>";
  }

  /** The first of n free consecutive ports. */
  private static int freeRange(int n) {
    // Retries with a new first port until a whole run is free.
    for (;;) {
      int first = GeodeCluster.freePort();
      // Rejects runs that would reach past the top of the port space.
      boolean free = first + n <= 65535;
      // Port first was just found free by freePort, so only the n - 1 ports after it are probed:
      // with n = 3 and first 40000, ports 40001 and 40002.
      for (int i = 1; i < n && free; i++) {
        // Binding and closing at once is enough to show that the port was free at that moment.
        try (ServerSocket socket = new ServerSocket(first + i, 50, InetAddress.getByName("127.0.0.1"))) {
        } catch (IOException e) {
          free = false;
        }
      }
      if (free) {
        return first;
      }
    }
  }

  private static List<Integer> ports(String describeOutput) {
    List<Integer> ports = new ArrayList<>();
    // The optional minus sign lets the pattern match a negative port value too.
    Matcher m = Pattern.compile("Port: (-?\\d+)").matcher(describeOutput);
    while (m.find()) {
      ports.add(Integer.parseInt(m.group(1)));
    }
    return ports;
  }

  private static int count(String text, String part) {
    // A limit of -1 keeps trailing empty strings, so the piece count minus one equals the
    // occurrence count: "aXbX" splits on X into three pieces, giving 2.
    return text.split(Pattern.quote(part), -1).length - 1;
  }

  private static Path write(String name, String content) throws IOException {
    // The file goes in the cluster's temporary directory, and its path is returned for use as a
    // cache-xml-file setting.
    return Files.write(cluster.getDir().resolve(name), content.getBytes("UTF-8"));
  }

  private static String read(Path file) throws IOException {
    return new String(Files.readAllBytes(file), "UTF-8");
  }
}
