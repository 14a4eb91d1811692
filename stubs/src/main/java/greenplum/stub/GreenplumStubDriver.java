/*
 * A stand-in for Greenplum, used because Greenplum can't be had here: this JDBC driver hands
 * storage and SQL to the machine's PostgreSQL, and itself does the few Greenplum things the
 * connector needs (external tables read and written over gpfdist or a web-table command).
 *
 * URL: jdbc:greenplum-stub://HOST:PORT/DB[?segments=N&segDataDir=DIR&...]; the rest of the URL,
 * less these two settings, goes to PostgreSQL as jdbc:postgresql://HOST:PORT/DB[?...].
 * The settings may also be given as connection properties; URL values win.
 */
package greenplum.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public final class GreenplumStubDriver implements Driver {
    public static final String PREFIX = "jdbc:greenplum-stub:";
    static final String SEGMENTS = "segments";
    static final String SEG_DATA_DIR = "segDataDir";

    private static final Driver POSTGRES = new org.postgresql.Driver();

    static {
        try {
            DriverManager.registerDriver(new GreenplumStubDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties props = new Properties();
        if (info != null) {
            for (String name : info.stringPropertyNames()) {
                props.setProperty(name, info.getProperty(name));
            }
        }
        String pgUrl = postgresUrl(url, props);
        int segments;
        try {
            segments = Integer.parseInt(props.getProperty(SEGMENTS, "2").trim());
        } catch (NumberFormatException e) {
            throw new SQLException("segments must be a number: " + props.getProperty(SEGMENTS));
        }
        if (segments < 1) {
            throw new SQLException("segments must be at least 1: " + segments);
        }
        String segDataDir = props.getProperty(SEG_DATA_DIR, System.getProperty("user.dir"));
        props.remove(SEGMENTS);
        props.remove(SEG_DATA_DIR);
        Connection pg = POSTGRES.connect(pgUrl, props);
        if (pg == null) {
            throw new SQLException("PostgreSQL driver does not accept " + pgUrl);
        }
        return StubConnection.wrap(pg, segments, segDataDir);
    }

    /** Moves the stub's settings from the URL query into props and returns the PostgreSQL URL. */
    static String postgresUrl(String url, Properties props) {
        String rest = url.substring(PREFIX.length());
        int q = rest.indexOf('?');
        if (q < 0) {
            return "jdbc:postgresql:" + rest;
        }
        StringBuilder kept = new StringBuilder();
        for (String param : rest.substring(q + 1).split("&")) {
            int eq = param.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? param : param.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(SEGMENTS) || key.equals(SEG_DATA_DIR)) {
                props.setProperty(key, eq < 0 ? "" : URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8));
            } else if (!param.isEmpty()) {
                kept.append(kept.length() == 0 ? '?' : '&').append(param);
            }
        }
        return "jdbc:postgresql:" + rest.substring(0, q) + kept;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        Properties props = new Properties();
        if (info != null) {
            props.putAll(info);
        }
        return POSTGRES.getPropertyInfo(postgresUrl(url, props), props);
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
