package io.pivotal.gemfire.gpdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * gpfdist over SSL. Import through writable-external-table-protocol="curl": the web table's command
 * posts each segment's rows with curl to gpfdist over https, with the certificates under
 * GP_SEG_DATADIR/gpfdists; export and the default protocol's import go to gpfdists locations. The
 * server gets its mappings and gpdb:ssl from i9-server.xml.
 */
public class CurlImportTest {

  private static GeodeCluster cluster;

  @BeforeClass
  public static void startCluster() throws Exception {
    GeodeCluster.sql("DROP TABLE IF EXISTS i9_people", "CREATE TABLE i9_people (id int PRIMARY KEY, name text)",
        "INSERT INTO i9_people VALUES (1, 'Ann'), (2, 'Bob'), (3, 'Cy')");
    cluster = new GeodeCluster();
    // The server's keystore (its self-signed certificate for 127.0.0.1 is curl's root.crt), and
    // curl's client key and certificate, which the server's trust store holds.
    File dir = cluster.getDir().toFile();
    new File(dir, "gpfdists").mkdirs();
    run(dir, "keytool", "-genkeypair", "-alias", "gpfdist", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
        "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-keystore", "server.p12", "-storetype", "PKCS12",
        "-storepass", "secret");
    run(dir, "keytool", "-exportcert", "-rfc", "-alias", "gpfdist", "-keystore", "server.p12", "-storepass",
        "secret", "-file", "gpfdists/root.crt");
    run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=client",
        "-keyout", "gpfdists/client.key", "-out", "gpfdists/client.crt");
    run(dir, "keytool", "-importcert", "-noprompt", "-alias", "client", "-file", "gpfdists/client.crt",
        "-keystore", "trust.p12", "-storetype", "PKCS12", "-storepass", "secret");
    cluster.startLocator().startServer("server1", "-Di9.dir=" + dir,
        "-Dgemfire.cache-xml-file=" + CurlImportTest.class.getResource("/i9-server.xml").getPath());
  }

  @AfterClass
  public static void stopCluster() throws Exception {
    if (cluster != null) {
      cluster.close();
    }
  }

  @Test
  public void gfshImportPostsTheRowsWithCurlOverHttps() throws Exception {
    String out = cluster.gfsh("import gpdb --region=/i9_people",
        "query --query=\"select name from /i9_people order by name\"");
    assertTrue(out, out.contains("GemFire entries imported : 3"));
    assertTrue(out, out.matches("(?s).*Rows   : 3\\s+Result\\s+-+\\s+Ann\\s+Bob\\s+Cy\\s.*"));
  }

  /** Over plain http curl would never read the certificates, so this also shows https is used. */
  @Test
  public void aMistypedCertificatePathFailsTheImportWithCurlsMessage() throws Exception {
    String out = cluster.gfsh("import gpdb --region=/i9_typo");
    assertTrue(out, out.contains("curl: (58) could not load PEM client certificate from " + cluster.getDir()
        + "/typo/gpfdists/client.crt"));
  }

  @Test
  public void exportReadsTheRegionOverGpfdists() throws Exception {
    assertTrue(cluster.gfsh("import gpdb --region=/i9_people").contains("GemFire entries imported : 3"));
    GeodeCluster.sql("UPDATE i9_people SET name = 'changed'");
    String out = cluster.gfsh("export gpdb --region=/i9_people --type=UPSERT");
    assertEquals(out, "Ann,Bob,Cy", GeodeCluster.query("SELECT string_agg(name, ',' ORDER BY id) FROM i9_people"));
  }

  /** A restart of an SSL gpfdist keeps its keystore passwords. */
  @Test
  public void configureRestartsGpfdistsAndTheDefaultProtocolStillImports() throws Exception {
    String out = cluster.gfsh("configure gpfdist-protocol --idle-timeout=25000", "describe gpfdist-protocol",
        "import gpdb --region=/i9_gpfdist");
    assertTrue(out, out.contains("OK     | gpfdist listening on port "));
    assertTrue(out, out.contains("IdleTimeout: 25000") && out.contains("isSSL: true"));
    assertTrue(out, out.contains("GemFire entries imported : 3"));
  }

  private static void run(File dir, String... command) throws Exception {
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes());
    assertEquals(output, 0, process.waitFor());
  }
}
