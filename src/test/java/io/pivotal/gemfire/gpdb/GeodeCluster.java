package io.pivotal.gemfire.gpdb;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test support: a dedicated locator and servers, each in its own JVM started from the test class
 * path the way the README starts them, and gfsh run as its own process against the locator.
 * Everything binds to 127.0.0.1.
 */
public class GeodeCluster implements AutoCloseable {

  public static final String POSTGRES_URL = "jdbc:postgresql://127.0.0.1:5432/test";
  public static final String STUB_URL = "jdbc:greenplum-stub://127.0.0.1:5432/test";
  public static final String STUB_DRIVER = "greenplum.stub.GreenplumStubDriver";

  static final List<String> JAVA_FLAGS = Arrays.asList(
      "--add-exports=java.management/com.sun.jmx.remote.security=ALL-UNNAMED",
      "--add-exports=java.base/sun.nio.ch=ALL-UNNAMED",
      "--add-opens=java.base/java.lang=ALL-UNNAMED",
      "--add-opens=java.base/java.nio=ALL-UNNAMED",
      "--add-opens=java.base/jdk.internal.misc=ALL-UNNAMED");

  private final Path dir;
  private final int locatorPort = freePort();
  private final int jmxPort = freePort();
  private final List<Process> processes = new ArrayList<>();

  public GeodeCluster() throws IOException {
    dir = Files.createTempDirectory("geode-cluster");
  }

  public Path getDir() {
    return dir;
  }

  public int getLocatorPort() {
    return locatorPort;
  }

  /** Starts the locator; extra system properties are added as given. */
  public GeodeCluster startLocator(String... properties) throws Exception {
    List<String> args = new ArrayList<>(Arrays.asList(properties));
    args.addAll(Arrays.asList("-Dgemfire.jmx-manager-port=" + jmxPort,
        "-Dgemfire.jmx-manager-bind-address=127.0.0.1",
        "-Dgemfire.jmx-manager-hostname-for-clients=127.0.0.1", "-Dgemfire.http-service-port=0",
        "org.apache.geode.distributed.LocatorLauncher", "start", "locator",
        "--port=" + locatorPort, "--bind-address=127.0.0.1"));
    launch("locator", args);
    return this;
  }

  /**
   * Starts a server that joins the locator; extra arguments (system properties first, then
   * launcher options) are added as given.
   */
  public GeodeCluster startServer(String name, String... extra) throws Exception {
    List<String> args = new ArrayList<>(Arrays.asList("-Dgemfire.bind-address=127.0.0.1",
        "-Dgemfire.locators=localhost[" + locatorPort + "]",
        "-Dgpfdist-hostname=127.0.0.1"));
    List<String> options = new ArrayList<>();
    for (String arg : extra) {
      (arg.startsWith("-D") ? args : options).add(arg);
    }
    args.addAll(Arrays.asList("org.apache.geode.distributed.ServerLauncher", "start", name, "--server-port=" + freePort(),
        "--server-bind-address=127.0.0.1"));
    args.addAll(options);
    launch(name, args);
    return this;
  }

  private void launch(String name, List<String> args) throws Exception {
    File memberDir = dir.resolve(name).toFile();
    memberDir.mkdirs();
    File out = new File(memberDir, "stdout.log");
    List<String> command = new ArrayList<>(javaCommand());
    command.addAll(args);
    Process process = new ProcessBuilder(command).directory(memberDir).redirectErrorStream(true)
        .redirectOutput(out).start();
    processes.add(process);
    long deadline = System.currentTimeMillis() + 180_000;
    while (!new String(Files.readAllBytes(out.toPath())).contains("is currently online")) {
      if (!process.isAlive() || System.currentTimeMillis() > deadline) {
        throw new IllegalStateException(name + " did not start:\n" + new String(Files.readAllBytes(out.toPath())));
      }
      Thread.sleep(250);
    }
  }

  /**
   * Runs gfsh connected to the locator with the given commands, and returns all it printed.
   */
  public String gfsh(String... commands) throws Exception {
    return gfshAs(null, commands);
  }

  /**
   * As gfsh, connecting as the given user, whose password is its name; null connects without one.
   */
  public String gfshAs(String user, String... commands) throws Exception {
    List<String> command = new ArrayList<>(javaCommand());
    command.add("org.apache.geode.management.internal.cli.Launcher");
    command.add("-e");
    command.add("connect --locator=localhost[" + locatorPort + "]"
        + (user == null ? "" : " --user=" + user + " --password=" + user));
    for (String c : commands) {
      command.add("-e");
      command.add(c);
    }
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes());
    process.waitFor(60, TimeUnit.SECONDS);
    return output;
  }

  private static List<String> javaCommand() {
    List<String> command = new ArrayList<>();
    command.add(System.getProperty("java.home") + "/bin/java");
    command.addAll(JAVA_FLAGS);
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    return command;
  }

  public static int freePort() {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The gfsh command that binds the stand-in's data source under the given name.
   */
  public static String jndiBinding(String name) {
    return "create jndi-binding --name=" + name + " --type=SIMPLE --jdbc-driver-class=" + STUB_DRIVER
        + " --connection-url=" + STUB_URL + " --username=postgres";
  }

  /**
   * Runs the statements on the machine's PostgreSQL, in the test database.
   */
  public static void sql(String... statements) throws SQLException {
    try (Connection conn = DriverManager.getConnection(POSTGRES_URL, "postgres", "");
         Statement s = conn.createStatement()) {
      for (String statement : statements) {
        s.execute(statement);
      }
    }
  }

  /**
   * The first column of the first row the query answers on the machine's PostgreSQL.
   */
  public static String query(String sql) throws SQLException {
    try (Connection conn = DriverManager.getConnection(POSTGRES_URL, "postgres", "");
         ResultSet rs = conn.createStatement().executeQuery(sql)) {
      rs.next();
      return rs.getString(1);
    }
  }

  @Override
  public void close() throws InterruptedException {
    for (int i = processes.size() - 1; i >= 0; i--) {
      Process process = processes.get(i);
      process.destroy();
      if (!process.waitFor(30, TimeUnit.SECONDS)) {
        process.destroyForcibly();
      }
    }
  }
}
