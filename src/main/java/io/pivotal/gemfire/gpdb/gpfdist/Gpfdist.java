/*
 * Runs one embedded Jetty server, over HTTP or HTTPS, that routes every path to GpfdistServlet and
 * hands out row producers and consumers for named resources. Setters only record settings, and
 * start reads them when it binds, scanning the port range for the first free port. An atomic flag
 * makes repeated start and stop calls no-ops, and closing the GemFire cache calls stop, which
 * empties the resource and transaction maps. addResource resolves names against the base URI that
 * start builds, so it needs a started instance. An optional timer logs the byte counters once a
 * second.
 */
package io.pivotal.gemfire.gpdb.gpfdist;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.pivotal.gemfire.gpdb.cli.PortRange;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.geode.internal.cache.CacheLifecycleListener;
import org.apache.geode.internal.cache.GemFireCacheImpl;
import org.apache.geode.internal.cache.InternalCache;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.springframework.util.StringUtils;

public class Gpfdist {

  static final String HTTP = "http";
  static final String HTTPS = "https";
  static final String GPFDIST = "gpfdist";
  static final String GPFDISTS = "gpfdists";

  public static final String DEFAULT_PORT_RANGE_SPEC = "8080:8280";
  /**
   * Built from the spec string by PortRange.of when the class loads.
   */
  public static final PortRange DEFAULT_PORT_RANGE = PortRange.of(DEFAULT_PORT_RANGE_SPEC);
  public static final String DEFAULT_LISTEN_ADDRESS = "0.0.0.0";
  public static final long DEFAULT_IDLE_TIMEOUT = 60000L;

  /**
   * Eagerly created singleton; the protected constructor leaves getInstance as the only way in
   * from outside the package or subclasses.
   */
  private static final Gpfdist INSTANCE = new Gpfdist();

  private static final Logger log = LogManager.getLogger();

  public static final Gpfdist getInstance()
  {
    // Starts the server if it is not running, so a plain lookup can trigger a port bind.
    return getInstance(true);
  }

  /**
   * Passing false returns the instance without binding, so callers can apply setters before the
   * first start.
   */
  public static final Gpfdist getInstance(boolean start)
  {
    if (start) {
      INSTANCE.start();
    }
    return INSTANCE;
  }

  public boolean isStarted() {
    return started.get();
  }

  private final Server server = new Server();

  private final AtomicBoolean started = new AtomicBoolean(false);

  /**
   * These counters are read by getBytesRead, getBytesWritten and the stats logger; nothing in this
   * class increments them.
   */
  final AtomicLong bytesRead = new AtomicLong(0L);

  final AtomicLong bytesWritten = new AtomicLong(0L);

  private PortRange portRange = DEFAULT_PORT_RANGE; // Port range that gpfdist should use

  /**
   * Starts at the lower bound of the default range; start overwrites it with the port that was
   * actually bound.
   */
  private int port = portRange.getLowerBound();

  private String hostname;

  public String getHostname() {
    return hostname;
  }

  public String getListenAddress() {
    return listenAddress;
  }

  public PortRange getPortRange() {
    return portRange;
  }

  public long getIdleTimeout() {
    return idleTimeout;
  }

  public String getKeyStore()
  {
    return keyStore;
  }

  public String getKeyStoreType() {
    return keyStoreType;
  }

  public String getTrustStore()
  {
    return trustStore;
  }

  public String getTrustStoreType() {
    return trustStoreType;
  }

  private String listenAddress = DEFAULT_LISTEN_ADDRESS;

  private long idleTimeout = DEFAULT_IDLE_TIMEOUT;

  private boolean ssl = false;

  /**
   * The keystore and truststore settings default to the standard JSSE system properties as read at
   * construction; the setters override them before the next start.
   */
  private String keyStore = System.getProperty("javax.net.ssl.keyStore", null);

  private String keyStoreType = System.getProperty("javax.net.ssl.keyStoreType", "JKS");

  private String keyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword", null);

  private String trustStore = System.getProperty("javax.net.ssl.trustStore", null);

  private String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType", "JKS");

  private String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword", null);

  private String gpfdisthostname;

  private URI baseUri; // Gpfdist uri, could be gpfdist or gpfdists

  private URI httpBaseUri;

  private final ConcurrentMap<String, Resource> resources = new ConcurrentHashMap<>();

  /**
   * Maps a resource name to a map from transaction ID to the SharedRowProducer created for that
   * transaction.
   */
  private final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> transactions = new ConcurrentHashMap<>();

  private Timer statsLogger;

  private CacheLifecycleListener cacheLifecycleListener;

  protected Gpfdist()
  {
    hostname = getDefaultHostname();
  }

  /**
   * The gpfdist-hostname system property wins when non-empty; otherwise the local host's IP
   * address is used, or localhost if that lookup fails. It also overwrites gpfdisthostname each
   * time it is called.
   */
  public String getDefaultHostname() {
    gpfdisthostname = System.getProperty("gpfdist-hostname", null);

    if (gpfdisthostname == null || gpfdisthostname.isEmpty()) {
      try {
        LogManager.getLogger().info("Unable to determine system property {}. Falling back to default method", "gpfdist-hostname");
        return InetAddress.getLocalHost().getHostAddress();
      } catch (UnknownHostException e) {
        return "localhost";
      }
    } else {
      return gpfdisthostname;
    }
  }

  public void setAddress(String address) {
    this.listenAddress = address;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public void setPortRange(PortRange portRange) {
    this.portRange = portRange;
  }

  public void setIdleTimeout(long idleTimeout) {
    this.idleTimeout = idleTimeout;
  }

  public boolean isSsl() {
    return ssl;
  }

  public void setSsl(boolean enable) {
    this.ssl = enable;
  }

  public void setKeyStore(String keyStore) {
    this.keyStore = keyStore;
  }

  public void setKeyStoreType(String keyStoreType) {
    this.keyStoreType = keyStoreType;
  }

  public void setKeyStorePassword(String keyStorePassword) {
    this.keyStorePassword = keyStorePassword;
  }

  public void setTrustStore(String trustStore) {
    this.trustStore = trustStore;
  }

  public void setTrustStoreType(String trustStoreType) {
    this.trustStoreType = trustStoreType;
  }

  public void setTrustStorePassword(String trustStorePassword) {
    this.trustStorePassword = trustStorePassword;
  }

  public synchronized void start() {

    // Only the first caller after a stop or a failed start gets past this check, so repeated calls
    // to getInstance() do not rebind. The setters are read only here, so changes take effect on
    // the next start.
    if (started.compareAndSet(false, true)) {

      try {
        ServerConnector connector;

        if (ssl) {
          connector = createSslConnector();
        } else {
          connector = new ServerConnector(server);
        }

        // Reset on every start so a restart scans again from the bottom of the current range
        // rather than from the last bound port.
        port = portRange.getLowerBound();

        connector.setPort(port);
        connector.setHost(listenAddress);
        connector.setIdleTimeout(idleTimeout);

        server.setConnectors(new Connector[]{ connector });

        ServletContextHandler context = new ServletContextHandler(server, "/");
        context.addServlet(GpfdistServlet.class, "/*");

        server.setHandler(context);

        // Registers a JVM shutdown hook so the server is stopped when the process exits.
        server.setStopAtShutdown(true);

        // Example: with bounds 8080 and 8082, if 8080 and 8081 are taken the loop binds 8082; if
        // all three fail, port ends at 8083 and the check below throws. A MultiException with any
        // cause other than BindException is rethrown immediately.
        while (port <= portRange.getUpperBound()) {
          try {
            server.start();
            break;
          } catch (IOException e) {
            // Try next port
          } catch (MultiException e) {
            for (Throwable cause : e.getThrowables()) {
              if (!(cause instanceof BindException)) {
                throw e;
              }
            }

            // Failed to bind to port
          }
          port++;
          connector.setPort(port);
        }

        if (port > portRange.getUpperBound()) {
          throw new RuntimeException("Unable to bind on any port in " + portRange);
        }

        // This only occurs when listening on an ephemeral port (port is 0)
        if (port == 0) {
          port = connector.getLocalPort();
        }

        log.info("Starting Gpfdist on port {}:{}...", hostname, port);

        // Closing the GemFire cache also stops this server, which clears all resources and
        // transactions. One listener serves every start: the listeners are a set.
        if (cacheLifecycleListener == null) {
          cacheLifecycleListener = new CacheLifecycleListener() {
            public void cacheCreated(InternalCache cache) {
            }

            public void cacheClosed(InternalCache cache) {
              Gpfdist.this.stop();
            }
          };
        }
        GemFireCacheImpl.addCacheLifecycleListener(cacheLifecycleListener);

        // Both URIs use the advertised hostname rather than the listen address, since the listen
        // address may be a wildcard such as 0.0.0.0.
        this.baseUri = new URI(ssl ? GPFDISTS : GPFDIST, null, hostname, port, "/", null, null);

        this.httpBaseUri = new URI(ssl ? HTTPS : HTTP, null, hostname, port, "/", null, null);

        log.info("Gpfdist has started on {}:{}", hostname, port);
      } catch (RuntimeException e) {
        log.error("Failed to start gpfdist.", e);
        started.set(false);
        throw e;
      } catch (Exception e) {
        log.error("Failed to start gpfdist.", e);
        started.set(false);
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * Builds a connector that unwraps TLS and then speaks HTTP/1.1. Cipher suites ending in _MD5 are
   * excluded, and null or empty settings are skipped, so Jetty's own defaults apply to them.
   */
  private ServerConnector createSslConnector()
  {
    SslContextFactory sslContextFactory = new SslContextFactory();

    sslContextFactory.setExcludeCipherSuites("^.*_(MD5)$");

    if (!StringUtils.isEmpty(keyStore)) {
      sslContextFactory.setKeyStorePath(keyStore);
    }

    if (!StringUtils.isEmpty(keyStoreType)) {
      sslContextFactory.setKeyStoreType(keyStoreType);
    }

    if (!StringUtils.isEmpty(keyStorePassword)) {
      sslContextFactory.setKeyStorePassword(keyStorePassword);
    }

    if (!StringUtils.isEmpty(trustStore)) {
      sslContextFactory.setTrustStorePath(trustStore);
    }

    if (!StringUtils.isEmpty(trustStoreType)) {
      sslContextFactory.setTrustStoreType(trustStoreType);
    }

    if (!StringUtils.isEmpty(trustStorePassword)) {
      sslContextFactory.setTrustStorePassword(trustStorePassword);
    }

    return new ServerConnector(server, new ConnectionFactory[]{
            new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
            new HttpConnectionFactory()
    });
  }

  public synchronized void stop() {
    // Only a running instance stops. If server.stop throws, the warning is logged, the two maps
    // keep their contents and the flag stays false.
    if (started.compareAndSet(true, false)) {
      try {
        server.stop();
        resources.clear();
        transactions.clear();
      } catch (Exception e) {
        log.warn("Exception while stopping gpfdist.", e);
      }
    }
  }

  public URI getBaseUri() {
    return baseUri;
  }

  public URI getHttpBaseUri() {
    return httpBaseUri;
  }

  /**
   * Returns null for an unregistered name. Double-checked locking on the per-resource map means
   * createRowProducer runs at most once per transaction ID, even with concurrent callers. Every
   * call, including the first, calls open on the shared producer.
   */
  @SuppressFBWarnings(value = {"JLM_JSR166_UTILCONCURRENT_MONITORENTER","AT_OPERATION_SEQUENCE_ON_CONCURRENT_ABSTRACTION"}, justification = "We lock for all insert operations because resources used when creating transactions are expensive so the usual putIfAbsent could cause resource issues.")
  public RowProducer getRowProducer(String name, String transactionId) {
    Resource resource = resources.get(name);

    if(null == resource) {
      return null;
    }

    ConcurrentHashMap<String, Object> resourceTransactions = getResourceTransactions(name);
    SharedRowProducer transactionProducer = (SharedRowProducer)resourceTransactions.get(transactionId);

    if(null == transactionProducer) {
      synchronized(resourceTransactions) {
        transactionProducer = (SharedRowProducer)resourceTransactions.get(transactionId);
        if(null == transactionProducer) {
          RowProducer producer = resource.createRowProducer();
          transactionProducer = new SharedRowProducer(producer);
          resourceTransactions.put(transactionId, transactionProducer);
        }
      }
    }

    transactionProducer.open();
    return transactionProducer;
  }

  /**
   * Unlike producers, consumers are not tracked per transaction: each call creates a new one, or
   * returns null for an unregistered name.
   */
  public RowConsumer getRowConsumer(String name, String transactionId) {
    Resource resource = resources.get(name);

    if(null == resource) {
      return null;
    }

    return resource.createRowConsumer();
  }

  /**
   * putIfAbsent makes racing callers end up with the same map: the loser drops its new map and
   * adopts the winner's.
   */
  private ConcurrentHashMap<String, Object> getResourceTransactions(String name) {
    ConcurrentHashMap<String, Object> rtx = transactions.get(name);

    if(null == rtx) {
      rtx = new ConcurrentHashMap<>();
      ConcurrentHashMap<String, Object> tmp = transactions.putIfAbsent(name, rtx);
      if(null != tmp) {
        rtx = tmp;
      }
    }

    return rtx;
  }

  public Resource getResource(String name) {
    return resources.get(name);
  }

  /**
   * The removed transaction map is also cleared, so a caller still holding a reference to it sees
   * no producers.
   */
  public void removeResource(String name) {
    Resource resource = resources.remove(name);

    ConcurrentHashMap<String, Object> rtx = transactions.remove(name);
    if(null != rtx) {
      rtx.clear();
    }
  }

  /*
   * Only creates the mapping for the name to the declared resource and the URI for gpfdist to use.
   */
  public URI addResource(String name, Resource resource) {
    if(null == resources.putIfAbsent(name, resource)) {
      return baseUri.resolve(name);
    }

    return null;
  }

  public long getBytesRead() {
    return bytesRead.get();
  }

  public long getBytesWritten() {
    return bytesWritten.get();
  }

  public static URI toHttpUri(URI uri) {
    try {
      return new URI(
          uri.getScheme().equals(GPFDISTS) ? HTTPS : HTTP,
          uri.getUserInfo(),
          uri.getHost(),
          uri.getPort(),
          uri.getPath(),
          uri.getQuery(),
          uri.getFragment()
      );
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Calling it again while a timer exists does nothing. The task runs immediately and then every
   * 1000 ms on the Timer's own non-daemon thread.
   */
  public synchronized void startStatsLogger() {
    if (null == statsLogger) {
      statsLogger = new Timer();
      statsLogger.scheduleAtFixedRate(new TimerTask() {
        private long lastTime = System.currentTimeMillis();
        private long lastRead = Gpfdist.this.getBytesRead();
        private long lastWritten = Gpfdist.this.getBytesWritten();

        @Override
        public void run() {
          long time = System.currentTimeMillis();
          long read = Gpfdist.this.getBytesRead();
          long written = Gpfdist.this.getBytesWritten();

          long deltaTime = time - lastTime;
          long deltaRead = read - lastRead;
          long deltaWritten = written - lastWritten;

          // The time baseline always advances, but the byte baselines only move on ticks that log,
          // and idle ticks produce no output.
          lastTime = time;

          if (0L == deltaRead && 0L == deltaWritten) {
            return;
          }

          lastRead = read;
          lastWritten = written;

          // Bytes per millisecond times 1000 gives bytes per second, divided by 1,000,000 gives
          // MB/s; 5,000,000 bytes in 1000 ms yields 5.0.
          double rateRead = (double) deltaRead / deltaTime * 1000d / 1000000d; // MB/s
          double rateWritten = (double) deltaWritten / deltaTime * 1000d / 1000000d; // MB/s

          // Columns are total read, total written, read delta, written delta, read rate and write
          // rate.
          log.printf(Level.ERROR, "%d %d %d %d %f %f", read, written, deltaRead, deltaWritten, rateRead, rateWritten);
        }
      }, 0L, 1000L);
    }
  }

  public synchronized void stopStatsLogger() {
    if (null != statsLogger) {
      statsLogger.cancel();
      // Cleared so a later startStatsLogger can schedule a new timer.
      statsLogger = null;
    }
  }

  /**
   * Before the first start this is the default range's lower bound; afterwards it is the port
   * actually bound.
   */
  public int getPort() {
    return port;
  }
}
