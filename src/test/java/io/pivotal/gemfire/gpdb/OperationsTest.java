/*
 * Tests listing and canceling running imports by holding one open mid-run. importHeld starts
 * GpdbService.importRegion on a background thread with a Hold row listener. On the first row, Hold
 * writes the operation id into a temp directory and waits for a release file. heldId polls for the
 * id and release creates the release file, so the test thread and the listener coordinate only
 * through files. Each finally block releases the hold so a failed assertion does not leave the
 * import waiting a full minute.
 */
package io.pivotal.gemfire.gpdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.pivotal.gemfire.gpdb.gpfdist.AbstractRowEventListener;
import io.pivotal.gemfire.gpdb.gpfdist.RowEvent;
import io.pivotal.gemfire.gpdb.monitor.GGCMonitor;
import io.pivotal.gemfire.gpdb.operations.OperationException;
import io.pivotal.gemfire.gpdb.service.GpdbService;
import io.pivotal.gemfire.gpdb.service.ImportConfiguration;
import io.pivotal.gemfire.gpdb.service.ImportResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.client.ClientCache;
import org.apache.geode.cache.client.ClientCacheFactory;
import org.apache.geode.cache.client.ClientRegionShortcut;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Running operations: `list gpdb operations`, `cancel gpdb operation` and
 * GpdbService.cancelOperation, each against an import held open on its first row by {@link Hold}.
 */
public class OperationsTest {

  private static GeodeCluster cluster;

  @BeforeClass
  public static void startCluster() throws Exception {
    // Three rows, so an import that runs to the end reports 3.
    GeodeCluster.sql("DROP TABLE IF EXISTS i8_ops", "CREATE TABLE i8_ops (id int PRIMARY KEY, name text)",
        "INSERT INTO i8_ops VALUES (1, 'a'), (2, 'b'), (3, 'c')");
    cluster = new GeodeCluster().startLocator().startServer("server1");
    String out = cluster.gfsh(GeodeCluster.jndiBinding("i8_gpdb"),
        "create region --name=i8_ops --type=PARTITION",
        "create gpdb-mapping --region=/i8_ops --data-source=i8_gpdb --pdx-name=i8.Row --table=i8_ops");
    assertTrue(out, out.contains("| SUCCESS"));
  }

  @AfterClass
  public static void stopCluster() throws Exception {
    if (cluster != null) {
      cluster.close();
    }
  }

  @Test
  public void gfshListShowsTheRunningImportAndNoneOnceItEnds() throws Exception {
    ClientCache client = client();
    Path dir = Files.createTempDirectory("i8");
    try {
      Future<ImportResult> running = importHeld(region(client), dir);
      // Waits until the hold has begun, so the operation is registered before it is listed.
      heldId(dir);
      String out = cluster.gfsh("list gpdb operations");
      // (?s) lets .* cross line breaks. The pattern expects a table row with type import and
      // i8_ops as both region and table.
      assertTrue(out, out.matches("(?s).*\\| import +\\| i8_ops +\\| i8_ops +\\| .*"));
      // Lets the held row and the remaining rows through. get then waits up to 60 seconds for the
      // result.
      release(dir);
      assertEquals(3, running.get(60, TimeUnit.SECONDS).getImportedCount());
      out = cluster.gfsh("list gpdb operations");
      // A finished import no longer appears in the list.
      assertTrue(out, out.contains("No operations found."));
    } finally {
      // Releasing twice is harmless, because createNewFile returns false when the file already
      // exists.
      release(dir);
      client.close();
    }
  }

  @Test
  public void gfshCancelStopsTheImportAndAnswersUnknownAndMalformedIds() throws Exception {
    ClientCache client = client();
    Path dir = Files.createTempDirectory("i8");
    try {
      Future<ImportResult> running = importHeld(region(client), dir);
      String id = heldId(dir);
      String out = cluster.gfsh("cancel gpdb operation --operationId=" + id);
      // server1 reports OK for the cancel.
      assertTrue(out, out.matches("(?s).*server1 +\\| OK +\\| Operation canceled\\..*"));
      // The cancellation reaches the importing thread as a failed import.
      assertCanceled(running);
      // After the import is gone, the list is empty and the same id is IGNORED. A malformed id is
      // an ERROR from UUID parsing, showing ids must be UUIDs.
      out = cluster.gfsh("list gpdb operations", "cancel gpdb operation --operationId=" + id,
          "cancel gpdb operation --operationId=bad");
      assertTrue(out, out.contains("No operations found."));
      assertTrue(out, out.matches("(?s).*server1 +\\| IGNORED +\\| Operation not found on member\\..*"));
      assertTrue(out, out.matches(
          "(?s).*server1 +\\| ERROR +\\| +java.lang.IllegalArgumentException: Invalid UUID string: bad.*"));
    } finally {
      release(dir);
      client.close();
    }
  }

  @Test
  public void serviceCancelsFromAClientAndFromAMember() throws Exception {
    ClientCache client = client();
    try {
      serviceCancels(region(client));
    } finally {
      client.close();
    }
    // A member configured from i8-member.xml, so the import runs in this JVM on region i8_member.
    Cache member = new CacheFactory().set("locators", "localhost[" + cluster.getLocatorPort() + "]")
        .set("use-cluster-configuration", "false").set("log-level", "warn")
        .set("cache-xml-file", getClass().getResource("/i8-member.xml").getPath()).create();
    try {
      serviceCancels(member.getRegion("i8_member"));
    } finally {
      member.close();
    }
  }

  /** Cancels a held import of the region through GpdbService, then again once it is gone. */
  private static void serviceCancels(Region<?, ?> region) throws Exception {
    Path dir = Files.createTempDirectory("i8");
    try {
      Future<ImportResult> running = importHeld(region, dir);
      String id = heldId(dir);
      // true while the operation runs. The second cancel at the end returns false once it has been
      // removed.
      assertTrue(GpdbService.cancelOperation(id));
      assertCanceled(running);
      assertFalse(GpdbService.cancelOperation(id));
    } finally {
      release(dir);
    }
  }

  private static ClientCache client() {
    return new ClientCacheFactory().addPoolLocator("127.0.0.1", cluster.getLocatorPort())
        .set("log-level", "warn").create();
  }

  private static Region<?, ?> region(ClientCache client) {
    return client.createClientRegionFactory(ClientRegionShortcut.PROXY).create("i8_ops");
  }

  /** Runs an import of the region in a thread of its own, with a {@link Hold} on it. */
  private static Future<ImportResult> importHeld(Region<?, ?> region, Path dir) {
    ImportConfiguration configuration =
        ImportConfiguration.builder(region).addRowEventListener(new Hold(dir.toString())).build();
    // The import runs on another thread so this one can act while the listener blocks. Any
    // exception it throws comes back from get as an ExecutionException.
    FutureTask<ImportResult> task = new FutureTask<>(() -> GpdbService.importRegion(configuration));
    new Thread(task).start();
    return task;
  }

  /** Waits for the hold to begin and returns the id of the operation it holds. */
  private static String heldId(Path dir) throws Exception {
    Path held = dir.resolve("held");
    // Checks every 100 ms for up to 60 seconds, failing the test once the deadline passes.
    for (long end = System.currentTimeMillis() + 60_000; !Files.exists(held); Thread.sleep(100)) {
      assertTrue("no row was held", System.currentTimeMillis() < end);
    }
    // Decoded with the default charset, the same one Hold used to write it.
    return new String(Files.readAllBytes(held));
  }

  private static void release(Path dir) throws IOException {
    dir.resolve("release").toFile().createNewFile();
  }

  /**
   * A canceled import must fail, not return a result.
   */
  private static void assertCanceled(Future<ImportResult> running) throws Exception {
    try {
      running.get(60, TimeUnit.SECONDS);
      fail();
    } catch (ExecutionException e) {
      // The cause must be an OperationException with exactly this message.
      assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof OperationException);
      assertEquals("User canceled the operation.", e.getCause().getMessage());
    }
  }

  /**
   * Runs where the rows arrive (the server, or this JVM as a member): on the first row it writes
   * the running operation's id to dir/held, then waits until dir/release exists, for a minute at
   * most.
   */
  public static class Hold extends AbstractRowEventListener {
    private final String dir;

    /**
     * Package-private, so only this class creates it.
     */
    Hold(String dir) {
      this.dir = dir;
    }

    @Override
    public void onBeforeRow(RowEvent event) {
      File held = new File(dir, "held");
      // Only the first row per directory is held; later rows pass straight through.
      if (held.exists()) {
        return;
      }
      try {
        // The id is the first key in the operations region, so it identifies the held import only
        // while no other operation runs. It is written to tmp and moved atomically, so heldId
        // never reads a half-written file.
        Path tmp = Files.write(Paths.get(dir, "tmp"), CacheFactory.getAnyInstance()
            .getRegion(GGCMonitor.OPERATIONS_REGION_NAME).keySet().iterator().next().toString().getBytes());
        Files.move(tmp, held.toPath(), StandardCopyOption.ATOMIC_MOVE);
        // Waits for the release file, but for at most 60 seconds. After that it continues without
        // error.
        for (long end = System.currentTimeMillis() + 60_000;
             !new File(dir, "release").exists() && System.currentTimeMillis() < end; ) {
          Thread.sleep(100);
        }
      } catch (IOException | InterruptedException e) {
        // onBeforeRow declares no checked exceptions, so they are wrapped.
        throw new IllegalStateException(e);
      }
    }
  }
}
