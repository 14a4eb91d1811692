/*
 * A stand-in for Greenplum, used because Greenplum can't be had here: wraps a PostgreSQL
 * connection, to which it hands storage and SQL, and keeps the definitions of the Greenplum
 * external tables created on it, and the TLS settings its segments use for gpfdists. Only
 * createStatement is intercepted; all else goes to PostgreSQL.
 */
package greenplum.stub;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

final class StubConnection implements InvocationHandler {

    /**
     * An external table: LOCATION urls or an EXECUTE command, and the TEXT delimiter. Its rows
     * pass through a PostgreSQL table of the same name.
     */
    record ExternalTable(String name, boolean writable, List<String> locations, String command, char delimiter) {
    }

    final Connection pg;
    final int segments;
    final String segDataDir;
    /** External tables by name (unquoted names lower-cased, as PostgreSQL folds them). */
    final Map<String, ExternalTable> tables = new ConcurrentHashMap<>();
    Connection proxy;
    private SSLSocketFactory gpfdists;

    private StubConnection(Connection pg, int segments, String segDataDir) {
        this.pg = pg;
        this.segments = segments;
        this.segDataDir = segDataDir;
    }

    static Connection wrap(Connection pg, int segments, String segDataDir) {
        StubConnection handler = new StubConnection(pg, segments, segDataDir);
        handler.proxy = (Connection) Proxy.newProxyInstance(StubConnection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, handler);
        return handler.proxy;
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("equals") && args != null && args.length == 1) {
            return self == args[0];
        }
        Object result = call(pg, method, args);
        if (method.getName().equals("createStatement")) {
            return StubStatement.wrap(this, (Statement) result);
        }
        if (method.getName().equals("close")) {
            tables.clear();
        }
        return result;
    }

    /**
     * The TLS of the segments' gpfdists requests, as Greenplum's: the server must be verified by
     * segDataDir/gpfdists/root.crt, and client.crt with client.key (PEM, PKCS#8) is offered when
     * both are there.
     */
    synchronized SSLSocketFactory gpfdists() throws IOException {
        if (gpfdists == null) {
            Path dir = Path.of(segDataDir, "gpfdists");
            try {
                CertificateFactory x509 = CertificateFactory.getInstance("X.509");
                KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
                trust.load(null, null);
                int i = 0;
                for (Certificate cert : certificates(x509, dir.resolve("root.crt"))) {
                    trust.setCertificateEntry("root" + i++, cert);
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trust);
                KeyManager[] keys = null;
                Path crt = dir.resolve("client.crt");
                Path key = dir.resolve("client.key");
                if (Files.exists(crt) && Files.exists(key)) {
                    Certificate[] chain = certificates(x509, crt);
                    String pem = Files.readString(key).replaceAll("-----[^-]+-----|\\s", "");
                    PrivateKey privateKey = KeyFactory.getInstance(chain[0].getPublicKey().getAlgorithm())
                            .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
                    KeyStore client = KeyStore.getInstance(KeyStore.getDefaultType());
                    client.load(null, null);
                    client.setKeyEntry("client", privateKey, new char[0], chain);
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(client, new char[0]);
                    keys = kmf.getKeyManagers();
                }
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keys, tmf.getTrustManagers(), null);
                gpfdists = context.getSocketFactory();
            } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
                throw new IOException("Cannot use the gpfdists certificates in " + dir + ": " + e, e);
            }
        }
        return gpfdists;
    }

    private static Certificate[] certificates(CertificateFactory x509, Path file)
            throws IOException, GeneralSecurityException {
        try (InputStream in = Files.newInputStream(file)) {
            return x509.generateCertificates(in).toArray(new Certificate[0]);
        }
    }

    /** Calls the method on the target, rethrowing what the target threw. */
    static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
