/*
 * A stand-in for Greenplum, used because Greenplum can't be had here: wraps a PostgreSQL
 * statement, to which it hands storage and SQL, and does what Greenplum segments would do for
 * external tables:
 *  - CREATE [READABLE|WRITABLE] EXTERNAL [WEB] TABLE t (LIKE s) ... keeps the definition and
 *    creates a temporary PostgreSQL table t (LIKE s); DROP EXTERNAL TABLE drops both;
 *  - a statement naming a readable external table first fetches its rows from every LOCATION for
 *    every segment (gpfdist protocol 1) into t, then runs in PostgreSQL;
 *  - INSERT INTO a writable external table runs in PostgreSQL into t, and t's rows then go out
 *    split over the segments, by gpfdist POST (protocol 0) or to the EXECUTE command's stdin;
 *  - gpfdists locations are fetched over https, trusting GP_SEG_DATADIR/gpfdists/root.crt;
 *  - a query on gp_distributed_xacts is answered with PostgreSQL's current transaction id.
 */
package greenplum.stub;

import greenplum.stub.StubConnection.ExternalTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.postgresql.PGConnection;
import org.postgresql.copy.CopyManager;

final class StubStatement implements InvocationHandler {

    static final String CANCELED = "ERROR: canceling statement due to user request";
    static final String XID_SQL = "SELECT txid_current()::text AS distributed_xid";

    private static final String ID = "(?:\"(?:[^\"]|\"\")*\"|[A-Za-z_][A-Za-z0-9_$]*)";
    private static final Pattern CREATE = Pattern.compile("\\s*CREATE\\s+(?:(READABLE|WRITABLE)\\s+)?"
            + "EXTERNAL\\s+(?:WEB\\s+)?TABLE\\s+(" + ID + ")\\s*\\(\\s*LIKE\\s+((?:" + ID + "\\s*\\.\\s*)?" + ID
            + ")\\s*\\)\\s*(?:LOCATION\\s*\\(((?:\\s*'[^']*'\\s*,?)+)\\)|EXECUTE\\s+'((?:[^']|'')*)')"
            + "\\s*FORMAT\\s+'TEXT'\\s*\\(\\s*DELIMITER\\s+E?'((?:[^'\\\\]|\\\\[^']+)+)'.*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern DROP = Pattern.compile(
            "\\s*DROP\\s+EXTERNAL\\s+(?:WEB\\s+)?TABLE\\s+(IF\\s+EXISTS\\s+)?(" + ID + ")\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern INSERT = Pattern.compile("\\s*INSERT\\s+INTO\\s+(" + ID + ")",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern QUOTED = Pattern.compile("'([^']*)'");

    private final StubConnection conn;
    private final Statement pg;
    private volatile boolean canceled;
    /** Stops the HTTP exchange or command now under way; called by cancel from another thread. */
    private volatile Runnable abort;

    private StubStatement(StubConnection conn, Statement pg) {
        this.conn = conn;
        this.pg = pg;
    }

    static Statement wrap(StubConnection conn, Statement pg) {
        return (Statement) Proxy.newProxyInstance(StubStatement.class.getClassLoader(),
                new Class<?>[] {Statement.class}, new StubStatement(conn, pg));
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("cancel")) {
            cancel();
            return null;
        }
        if (name.equals("getConnection")) {
            return conn.proxy;
        }
        if (name.equals("equals") && args != null && args.length == 1) {
            return self == args[0];
        }
        if (name.matches("execute|executeUpdate|executeQuery|executeLargeUpdate")
                && args != null && args.length > 0 && args[0] instanceof String) {
            canceled = false;
            try {
                return execute(method, args, (String) args[0]);
            } catch (IOException | InterruptedException e) {
                throw canceled ? new SQLException(CANCELED, "57014", e) : new SQLException(e.getMessage(), e);
            } finally {
                abort = null;
            }
        }
        return StubConnection.call(pg, method, args);
    }

    private void cancel() throws SQLException {
        canceled = true;
        Runnable a = abort;
        if (a != null) {
            a.run();
        }
        pg.cancel();
    }

    private Object execute(Method method, Object[] args, String sql) throws Throwable {
        if (sql.toLowerCase(Locale.ROOT).contains("gp_distributed_xacts")) {
            return run(method, args, XID_SQL);
        }
        Matcher m = CREATE.matcher(sql);
        if (m.matches()) {
            boolean writable = "WRITABLE".equalsIgnoreCase(m.group(1));
            List<String> locations = new ArrayList<>();
            if (m.group(4) != null) {
                for (Matcher q = QUOTED.matcher(m.group(4)); q.find();) {
                    locations.add(q.group(1));
                }
            }
            String command = m.group(5) == null ? null : m.group(5).replace("''", "'");
            if (!writable && command != null) {
                throw new SQLException("The Greenplum stub reads no EXECUTE web table: " + m.group(2));
            }
            Object result = run(method, args, "CREATE TEMPORARY TABLE " + m.group(2) + " (LIKE " + m.group(3) + ")");
            String table = name(m.group(2));
            conn.tables.put(table, new ExternalTable(table, writable, locations, command, delimiter(m.group(6))));
            return result;
        }
        m = DROP.matcher(sql);
        if (m.matches()) {
            Object result = run(method, args, "DROP TABLE " + (m.group(1) == null ? "" : "IF EXISTS ") + m.group(2));
            conn.tables.remove(name(m.group(2)));
            return result;
        }
        m = INSERT.matcher(sql);
        if (m.lookingAt()) {
            ExternalTable table = conn.tables.get(name(m.group(1)));
            if (table != null && table.writable()) {
                return write(method, args, sql, table);
            }
        }
        for (ExternalTable table : conn.tables.values()) {
            if (!table.writable() && mentions(sql, table.name())) {
                read(table);
            }
        }
        return run(method, args, sql);
    }

    /** Runs the method on the PostgreSQL statement with the given SQL in place of the caller's. */
    private Object run(Method method, Object[] args, String sql) throws Throwable {
        Object[] copy = args.clone();
        copy[0] = sql;
        return StubConnection.call(pg, method, copy);
    }

    /** Fetches the rows of a readable external table from all its locations into its PostgreSQL table. */
    private void read(ExternalTable table) throws SQLException, IOException {
        String xid = xid();
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (String location : table.locations()) {
            for (int segment = 0; segment < conn.segments; segment++) {
                checkCanceled();
                HttpURLConnection http = open(location, "1", xid, segment);
                int status = http.getResponseCode();
                if (status / 100 != 2) {
                    throw httpError(http, location, status);
                }
                try (DataInputStream in = new DataInputStream(http.getInputStream())) {
                    for (int type; (type = in.read()) != -1;) {
                        int length = in.readInt();
                        if (type != 'D' || length < 0) {
                            throw new IOException("Bad gpfdist frame from " + location);
                        }
                        if (length == 0) {
                            break;
                        }
                        byte[] payload = in.readNBytes(length);
                        if (payload.length != length) {
                            throw new EOFException("Short gpfdist frame from " + location);
                        }
                        rows.write(payload);
                    }
                }
            }
        }
        checkCanceled();
        update("TRUNCATE " + quote(table.name()));
        copy().copyIn("COPY " + quote(table.name()) + " FROM STDIN WITH (FORMAT text, DELIMITER "
                + literal(table.delimiter()) + ")", new ByteArrayInputStream(rows.toByteArray()));
        checkCanceled();
    }

    /** Runs the INSERT into the writable table's PostgreSQL table, then sends those rows out by segment. */
    private Object write(Method method, Object[] args, String sql, ExternalTable table) throws Throwable {
        String xid = xid();
        update("TRUNCATE " + quote(table.name()));
        Object result = run(method, args, sql);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy().copyOut("COPY " + quote(table.name()) + " TO STDOUT WITH (FORMAT text, DELIMITER "
                + literal(table.delimiter()) + ")", out);
        update("TRUNCATE " + quote(table.name()));
        // Row i goes to segment i % segments; in COPY text a raw LF only ends a row.
        ByteArrayOutputStream[] parts = new ByteArrayOutputStream[conn.segments];
        for (int s = 0; s < parts.length; s++) {
            parts[s] = new ByteArrayOutputStream();
        }
        byte[] bytes = out.toByteArray();
        for (int start = 0, row = 0; start < bytes.length; row++) {
            int end = start;
            while (end < bytes.length && bytes[end] != '\n') {
                end++;
            }
            end = Math.min(end + 1, bytes.length);
            parts[row % parts.length].write(bytes, start, end - start);
            start = end;
        }
        for (int s = 0; s < parts.length; s++) {
            checkCanceled();
            if (table.command() != null) {
                execute(table.command(), xid, s, parts[s].toByteArray());
            } else {
                post(table.locations().get(s % table.locations().size()), xid, s, parts[s].toByteArray());
            }
        }
        checkCanceled();
        return result;
    }

    private void post(String location, String xid, int segment, byte[] body) throws SQLException, IOException {
        HttpURLConnection http = open(location, "0", xid, segment);
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body);
        }
        // A disconnect does not stop an upload under way, so a cancel is seen here at the latest.
        checkCanceled();
        int status = http.getResponseCode();
        if (status / 100 != 2) {
            throw httpError(http, location, status);
        }
        try (InputStream in = http.getInputStream()) {
            in.readAllBytes();
        }
    }

    /** Runs a web table's command as one segment would, with that segment's rows on its stdin. */
    private void execute(String command, String xid, int segment, byte[] rows)
            throws SQLException, IOException, InterruptedException {
        File stderr = File.createTempFile("greenplum-stub", ".err");
        try {
            ProcessBuilder builder = new ProcessBuilder("bash", "-c", command)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(stderr);
            Map<String, String> env = builder.environment();
            env.put("GP_XID", xid);
            env.put("GP_SEGMENT_ID", Integer.toString(segment));
            env.put("GP_SEGMENT_COUNT", Integer.toString(conn.segments));
            env.put("GP_SEG_DATADIR", conn.segDataDir);
            Process process = builder.start();
            abort = process::destroyForcibly;
            try (OutputStream in = process.getOutputStream()) {
                in.write(rows);
            } catch (IOException e) {
                // The command stopped reading; its exit code tells whether that was a failure.
            }
            int exit;
            try {
                exit = process.waitFor();
            } finally {
                process.destroyForcibly();
            }
            checkCanceled();
            if (exit != 0) {
                throw new SQLException("Web table command failed on segment " + segment + " with exit code "
                        + exit + ": " + Files.readString(stderr.toPath(), StandardCharsets.UTF_8).trim());
            }
        } finally {
            stderr.delete();
        }
    }

    private HttpURLConnection open(String location, String protocol, String xid, int segment) throws IOException {
        String url = location.replaceFirst("(?i)^gpfdists://", "https://").replaceFirst("(?i)^gpfdist://", "http://");
        HttpURLConnection http = (HttpURLConnection) URI.create(url).toURL().openConnection();
        if (http instanceof HttpsURLConnection) {
            ((HttpsURLConnection) http).setSSLSocketFactory(conn.gpfdists());
        }
        http.setUseCaches(false);
        http.setRequestProperty("X-GP-PROTO", protocol);
        http.setRequestProperty("X-GP-XID", xid);
        http.setRequestProperty("X-GP-SEGMENT-ID", Integer.toString(segment));
        http.setRequestProperty("X-GP-SEGMENT-COUNT", Integer.toString(conn.segments));
        abort = http::disconnect;
        return http;
    }

    private SQLException httpError(HttpURLConnection http, String location, int status) throws IOException {
        String body = "";
        try (InputStream err = http.getErrorStream()) {
            if (err != null) {
                body = new String(err.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
        }
        return new SQLException("gpfdist " + location + " answered HTTP " + status + ": " + body);
    }

    private void checkCanceled() throws SQLException {
        if (canceled) {
            throw new SQLException(CANCELED, "57014");
        }
    }

    private String xid() throws SQLException {
        try (Statement s = conn.pg.createStatement(); ResultSet rs = s.executeQuery(XID_SQL)) {
            rs.next();
            return rs.getString(1);
        }
    }

    private void update(String sql) throws SQLException {
        try (Statement s = conn.pg.createStatement()) {
            s.executeUpdate(sql);
        }
    }

    private CopyManager copy() throws SQLException {
        return conn.pg.unwrap(PGConnection.class).getCopyAPI();
    }

    /** Whether the SQL names the table, quoted or (for a plain lower-case name) unquoted. */
    private static boolean mentions(String sql, String table) {
        if (sql.contains(quote(table))) {
            return true;
        }
        return table.matches("[a-z_][a-z0-9_$]*")
                && Pattern.compile("(?<![\\w$\"])" + Pattern.quote(table) + "(?![\\w$\"])", Pattern.CASE_INSENSITIVE)
                        .matcher(sql).find();
    }

    /** The name an identifier stands for: quoted ones as written, others folded to lower case. */
    private static String name(String identifier) {
        return identifier.startsWith("\"")
                ? identifier.substring(1, identifier.length() - 1).replace("\"\"", "\"")
                : identifier.toLowerCase(Locale.ROOT);
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** The delimiter character of an E'' literal body: the character itself, \xHH, \t or \\c. */
    private static char delimiter(String text) {
        if (text.length() > 2 && (text.startsWith("\\x") || text.startsWith("\\X"))) {
            return (char) Integer.parseInt(text.substring(2), 16);
        }
        if (text.equals("\\t")) {
            return '\t';
        }
        return text.charAt(text.startsWith("\\") && text.length() > 1 ? 1 : 0);
    }

    private static String literal(char c) {
        return String.format("E'\\x%02x'", (int) c);
    }
}
