/*
 * Runs data-transfer operations between a Geode region and a Greenplum table, giving subclasses a
 * shared lifecycle and SQL-building helpers. execute() registers the operation with the monitor,
 * opens a connection from the store, wraps it in a Transaction, and calls the subclass's
 * doExecute(), mapping failures onto OperationException and unregistering in the finally block.
 * Subclasses use the helpers to create and drop external and temporary tables, copy or update rows
 * between tables using quoted identifiers, and notify listeners around external-table, type and
 * commit steps. The conn, tx, operationId and stopWatch fields are set by execute() and read by
 * the helpers, so the helpers are expected to run from within doExecute().
 */
package io.pivotal.gemfire.gpdb.operations;

import io.pivotal.gemfire.gpdb.config.Field;
import io.pivotal.gemfire.gpdb.config.GpdbOperationManager;
import io.pivotal.gemfire.gpdb.config.GpdbSqlFormatter;
import io.pivotal.gemfire.gpdb.config.Store;
import io.pivotal.gemfire.gpdb.config.Type;
import io.pivotal.gemfire.gpdb.gpfdist.Escapes;
import io.pivotal.gemfire.gpdb.gpfdist.Gpfdist;
import io.pivotal.gemfire.gpdb.gpfdist.RowEventListener;
import io.pivotal.gemfire.gpdb.monitor.GGCMonitor;
import io.pivotal.gemfire.gpdb.monitor.GGCOperationsRegionValue;
import io.pivotal.gemfire.gpdb.operationevents.CommitOperationEvent;
import io.pivotal.gemfire.gpdb.operationevents.ExternalTableOperationEvent;
import io.pivotal.gemfire.gpdb.operationevents.OperationEventListener;
import io.pivotal.gemfire.gpdb.operationevents.TypeOperationEvent;
import io.pivotal.gemfire.gpdb.util.AutoCloseableReference;

import java.net.URI;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.geode.internal.util.StopWatch;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.postgresql.core.Utils;

public abstract class OperationBase implements Operation {

    /**
     * execute() matches this text as a substring of the SQLException message, so any change in the
     * server's wording stops the mapping to USER_CANCEL_MESSAGE.
     */
    private static final String USER_CANCEL_SQL_EXCEPTION = "ERROR: canceling statement due to user request";
    private static final String USER_CANCEL_MESSAGE = "User canceled the operation.";
    private static final String GPDB_DUP_KEY_ERROR = "ERROR: duplicate key value violates unique constraint";
    private static final String DUP_KEY_MESSAGE = "ERROR: Export operation found duplicate keys in Greenplum table.";

    /**
     * Supplied by the subclass; every message in this class is prefixed with txId and the
     * stopwatch's elapsed milliseconds.
     */
    protected final Logger log;

    /**
     * Copy-on-write lists let a listener be added while a fire method is looping; each loop
     * iterates over a snapshot taken when it started.
     */
    private final CopyOnWriteArrayList<OperationEventListener> operationEventListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<RowEventListener> rowEventListeners = new CopyOnWriteArrayList<>();

    protected Store store;

    /**
     * Built at the start of each execute() with the user, operation, region, table and start time,
     * and exposed through a getter once the operation is registered.
     */
    protected GGCOperationsRegionValue ggcMonitorRegionEntry;

    /**
     * Holds the connection of the current execute(); try-with-resources closes it when execute()
     * returns, so it is not usable afterwards.
     */
    protected Connection conn;
    /**
     * Logged in every message but never assigned in this class, so it stays null unless a subclass
     * sets it, for example from tx.getId().
     */
    protected String txId;

    /**
     * Generated fresh by the monitor on each execute(); it is the key for monitor unregistration
     * and for GpdbOperationManager statement tracking.
     */
    protected UUID operationId;
    protected StopWatch stopWatch;
    protected Transaction tx;
    protected String operationName;

    public OperationBase(Logger log, String operationName) {
        this.log = log;
        this.operationName = operationName;
    }

    @Override
    public void setStore(Store store) {
        this.store = store;
    }

    @Override
    public Store getStore() {
        return store;
    }

    public UUID getOperationId() {
        return operationId;
    }

    public GGCOperationsRegionValue getGGCMonitorRegionEntry() {
        return ggcMonitorRegionEntry;
    }

    @Override
    public final void execute() throws OperationException {
        // These lookups and the monitor registration run before the try, so the unregister in the
        // finally block pairs only with a registration that has already happened.
        String regionName = getStore().getRegion().getName();
        String tableName = getStore().getType().getTable();
        String userId = System.getProperty("user.name");

        GGCMonitor monitor = GGCMonitor.getInstance();
        operationId = monitor.generateOperationId();
        ggcMonitorRegionEntry = new GGCOperationsRegionValue(userId, operationName, regionName,
                tableName, System.currentTimeMillis());
        monitor.register(this);

        stopWatch = new StopWatch(true);

        try {
            // Resources close in reverse order: the Transaction rolls back and restores autocommit
            // first, and the connection is closed after that.
            try (Connection conn = store.getConnection()) {
                if (conn == null) {
                    throw new OperationException(
                            "Unable to create connection object; check connection-url in jndi-binding.");
                }
                this.conn = conn;
                // Transaction.close() rolls back everything not committed, so doExecute() has to
                // commit for its changes to persist.
                try (Transaction tx = Transaction.create(conn, log)) {
                    this.tx = tx;
                    doExecute();
                }
            }
        } catch (OperationException e) {
            // An OperationException is logged and rethrown unchanged, so subclass messages are not
            // wrapped a second time.
            log.error("{} {} execute: Failed operation.", txId, stopWatch.elapsedTimeMillis(), e);
            throw e;
        } catch (SQLException | InterruptedException e) {
            log.error("{} {} execute: Failed operation.", txId, stopWatch.elapsedTimeMillis(), e);
            // Server messages are translated into fixed user messages. For example, "ERROR:
            // duplicate key value violates unique constraint \"t_pkey\"" contains
            // GPDB_DUP_KEY_ERROR and becomes DUP_KEY_MESSAGE. In those two cases the original
            // exception is not attached as the cause.
            String message = e.getMessage();
            if (message != null && message.contains(USER_CANCEL_SQL_EXCEPTION)) {
                throw new OperationException(USER_CANCEL_MESSAGE);
            }
            if (message != null && message.contains(GPDB_DUP_KEY_ERROR)) {
                throw new OperationException(DUP_KEY_MESSAGE);
            }
            throw new OperationException(e);
        } catch (Exception e) {
            // Any other failure, runtime exceptions included, is wrapped so callers only ever see
            // OperationException from the body.
            log.error("{} {} execute: Failed operation.", txId, stopWatch.elapsedTimeMillis(), e);
            throw new OperationException(e);
        } finally {
            if (log.isDebugEnabled()) {
                log.debug("{} {} execute: Completed operation.", txId, stopWatch.elapsedTimeMillis());
            }
            // Runs on success and on every exception path through the try, so the monitor never
            // keeps a finished operation.
            monitor.unregister(operationId);
        }
    }

    /**
     * Subclass body, called with conn and tx already set; whatever it throws passes through the
     * mapping in execute().
     */
    protected abstract void doExecute() throws Exception;

    /**
     * Best effort: a SQLException is logged as a warning and swallowed, so a failed drop never
     * aborts the caller, including the cleanup in a returned reference's onClose.
     */
    protected void dropTable(Connection conn, String table) {
        try (Statement s = conn.createStatement();) {
            StringBuilder sb = appendDropTable(new StringBuilder(), table);
            if (log.isDebugEnabled()) {
                log.debug("{} {} dropTable: execute: {}", txId, stopWatch.elapsedTimeMillis(), sb);
            }
            s.execute(sb.toString());
            if (log.isDebugEnabled()) {
                log.debug("{} {} dropTable: Dropped table {}.", txId, stopWatch.elapsedTimeMillis(), table);
            }
        } catch (SQLException e) {
            log.warn("{} {} dropTable: Exception on drop table {}.", txId, stopWatch.elapsedTimeMillis(), table, e);
        }
    }

    /**
     * Best-effort drop with the same behavior as dropTable, using DROP EXTERNAL TABLE IF EXISTS.
     */
    protected void dropExternalTable(Connection conn, String externalTable) {
        try (Statement s = conn.createStatement();) {
            StringBuilder sb = appendDropExternalTable(new StringBuilder(), externalTable);
            if (log.isDebugEnabled()) {
                log.debug("{} {} dropExternalTable: execute: {}", txId, stopWatch.elapsedTimeMillis(), sb);
            }
            s.execute(sb.toString());
            if (log.isDebugEnabled()) {
                log.debug("{} {} dropExternalTable: Dropped external table {}.", txId, stopWatch.elapsedTimeMillis(),
                        externalTable);
            }
        } catch (SQLException e) {
            log.warn("{} {} dropExternalTable: Exception on drop external table {}", txId, stopWatch.elapsedTimeMillis(),
                    externalTable, e);
        }
    }

    /**
     * The table name comes from the resources name, so resources named "abc" give "gf_ext_abc",
     * and any leftover table with that name is dropped first. When forImport is true, Greenplum
     * writes rows out to the resource URIs; otherwise it reads rows from them. The columns are
     * copied from templateTable with LIKE.
     */
    protected AutoCloseableReference<String> createExternalTable(Connection conn, Resources resources,
                                                                 String templateTable, boolean forImport) throws SQLException {
        String externalTable = "gf_ext_" + resources.getName();
        dropExternalTable(conn, externalTable);
        try (Statement s = conn.createStatement()) {
            StringBuilder sb = new StringBuilder();
            if (forImport) {
                // The store chooses the protocol: gpfdist uses a plain LOCATION list, while curl
                // builds a web table whose shell command runs on each segment.
                switch (store.getWritableExternalTableProtocol()) {
                    case gpfdist:
                        sb.append("CREATE WRITABLE EXTERNAL TABLE ");
                        appendTable(sb, externalTable).append(" (LIKE ");
                        appendTable(sb, templateTable).append(") ");
                        appendLocation(sb, resources);
                        break;
                    case curl:
                        sb.append("CREATE WRITABLE EXTERNAL WEB TABLE ");
                        appendTable(sb, externalTable).append(" (LIKE ");
                        appendTable(sb, templateTable).append(") EXECUTE 'URLS=(");
                        // Each resource URI is converted by Gpfdist.toHttpUri and quoted into a
                        // bash array literal named URLS.
                        for (URI uri : resources.getUris()) {
                            sb.append(" \"").append(Gpfdist.toHttpUri(uri)).append("\"");
                        }
                        // The -T- option uploads the rows the segment writes to stdin, and -f
                        // makes curl fail on an HTTP error. For example, with three URLs, segment
                        // 4 posts to URLS[4 % 3] = URLS[1]. The certificate files are read from
                        // each segment's own data directory.
                        sb.append(") ")
                                // Each segment posts its rows to one of the URLs, chosen by its segment ID
                                .append("&& curl -f -s -S -T- -X POST")
                                .append(" -H \"x-gp-proto: 0\"")
                                .append(" -H \"x-gp-xid: ${GP_XID}\"")
                                .append(" -H \"x-gp-segment-id: ${GP_SEGMENT_ID}\"")
                                .append(" -H \"x-gp-segment-count: ${GP_SEGMENT_COUNT}\"")
                                .append(" \"${URLS[$((${GP_SEGMENT_ID} % ${#URLS[@]}))]}\"")
                                .append(" --tlsv1 --ciphers AES128-SHA")
                                .append(" --cacert \"${GP_SEG_DATADIR}/gpfdists/root.crt\"")
                                .append(" --key \"${GP_SEG_DATADIR}/gpfdists/client.key\"")
                                .append(" --cert \"${GP_SEG_DATADIR}/gpfdists/client.crt\"'");
                        break;
                    default:
                        break;
                }
            } else {
                sb.append("CREATE EXTERNAL TABLE ");
                appendTable(sb, externalTable).append(" (LIKE ");
                appendTable(sb, templateTable).append(") ");
                appendLocation(sb, resources);
            }
            // Both directions use Escapes.CHAR_DELIMITER and UTF8; only the readable table
            // declares LF line endings.
            if (forImport) {
                sb.append(" FORMAT 'TEXT' (DELIMITER E'").append(Escapes.CHAR_DELIMITER).append("')")
                        .append(" ENCODING 'UTF8'");
            } else {
                sb.append(" FORMAT 'TEXT' (DELIMITER E'").append(Escapes.CHAR_DELIMITER).append("'")
                        .append(" NEWLINE 'LF')")
                        .append(" ENCODING 'UTF8'");
            }
            if (log.isDebugEnabled()) {
                log.debug("{} {} createExternalTable: execute: {}", txId, stopWatch.elapsedTimeMillis(), sb);
            }
            s.execute(sb.toString());
        }
        // The event is built and fired only after the CREATE succeeds; if it fails, the
        // SQLException propagates and no reference is returned.
        ExternalTableOperationEvent event = new ExternalTableOperationEvent(operationId, getStore().getRegion(), txId,
                conn, externalTable);
        // notify the listener that we've created the table
        fireBeforeExternalTable(event);
        // Closing the returned reference fires the after-event while the table still exists, and
        // only then drops the table.
        return new AutoCloseableReference<String>() {

            @Override
            public void onClose() {
                // notify the listener that we're about to drop the external table
                fireAfterExternalTable(event);
                dropExternalTable(conn, externalTable);
            }

            @Override
            public String get() {
                return externalTable;
            }
        };
    }

    protected void appendLocation(StringBuilder sb, Resources resources) {
        sb.append("LOCATION ('");
        Iterator<URI> i = resources.getUris().iterator();
        sb.append(i.next().toString());
        while (i.hasNext()) {
            sb.append("', '").append(i.next().toString());
        }
        sb.append("')");
    }

    /**
     * Plain copy of every source row, equivalent to ignore = false.
     */
    protected int copyTable(Connection conn, String sourceSchema, String sourceTable, String destinationSchema,
            String destinationTable, List<Field> idFields, List<Field> fields) throws SQLException {
        return copyTable(conn, sourceSchema, sourceTable, destinationSchema, destinationTable, idFields, fields, false);
    }

    /**
     * Produces, for example, INSERT INTO "dst"."t" ("a","b") SELECT "a","b" FROM "src"."tmp" and
     * returns the inserted row count. The statement is registered with GpdbOperationManager under
     * operationId while it runs and removed in the finally block, whatever the outcome.
     */
    protected int copyTable(Connection conn, String sourceSchema, String sourceTable, String destinationSchema,
            String destinationTable, List<Field> idFields, List<Field> fields, boolean ignore) throws SQLException {
        try (Statement s = conn.createStatement()) {
            GpdbOperationManager.INSTANCE.addOperation(operationId, s);

            StringBuilder sb = new StringBuilder("INSERT INTO ");
            appendSchema(sb, destinationSchema);
            appendTable(sb, destinationTable);
            sb.append(" (");
            appendFields(sb, fields);
            sb.append(") SELECT ");
            appendFields(sb, fields);
            sb.append(" FROM ");
            appendSchema(sb, sourceSchema);
            appendTable(sb, sourceTable);
            // skip rows whose ids already exist in the destination
            if (ignore && !idFields.isEmpty()) {
                // With ignore set but no id fields, no filter is added and every row is copied.
                sb.append(" WHERE ");
                appendWhereNotInTable(sb, destinationSchema, destinationTable, idFields);
            }

            if (log.isDebugEnabled()) {
                log.debug("{} {} copyTable: executeUpdate: {}", txId, stopWatch.elapsedTimeMillis(), sb);
            }

            int c = s.executeUpdate(sb.toString());

            if (log.isDebugEnabled()) {
                log.printf(Level.DEBUG, "%s %s copyTable: Copied %,d rows.", txId, stopWatch.elapsedTimeMillis(), c);
            }
            return c;
        } catch (SQLException e) {
            // Logged and rethrown unchanged, so execute() can still match the message text for
            // cancel and duplicate-key errors.
            log.catching(e);
            log.error(e);
            throw e;
        } finally {
            GpdbOperationManager.INSTANCE.removeOperation(operationId);
        }
    }

    /**
     * For fields [id, a, b] with id field [id], produces UPDATE "t" AS d SET ("a","b") =
     * ROW(s."a",s."b") FROM "tmp" AS s WHERE d."id" = s."id". The SET column list has no prefix,
     * and id columns are excluded on both sides. It needs tx to be set, because it reads the
     * server version.
     */
    @SuppressWarnings({"TypeMayBeWeakened", "UnusedReturnValue"})
    protected StringBuilder appendUpdate(StringBuilder sb, String srcSchema, String srcTable, String dstSchema,
            String dstTable, List<Field> idFields, List<Field> fields) throws SQLException {

        // UPDATE tablename [ * ] [ [ AS ] alias ] SET { column = { expression | DEFAULT } |
        // ( column [, ...] ) = ( { expression | DEFAULT } [, ...] ) } [, ...] [ FROM fromlist ] [
        // WHERE condition ]
        //
        // From database major version 12 on, the value list is written with the ROW keyword.
        //
        // Columns are prefixed with "s" and "d" for source and destination respectively
        // so that no column name is ambiguous.
        sb.append("UPDATE ");
        appendSchema(sb, dstSchema);
        appendTable(sb, dstTable);
        sb.append(" AS d SET (");
        appendFields(sb, null, fields, idFields);
        sb.append(") = ");

        // Each call queries the connection metadata; the version is not cached.
        if (tx.getDatabaseMajorVersion() >= 12) {
            sb.append("ROW");
        }
        sb.append('(');
        appendFields(sb, "s", fields, idFields);
        sb.append(") FROM ");
        appendSchema(sb, srcSchema);
        appendTable(sb, srcTable);
        sb.append(" AS s WHERE ");
        appendWhereIds(sb, "s", "d", idFields);
        return sb;
    }

    /**
     * For id fields [k], produces ROW("k") NOT IN (SELECT "k" FROM "s"."t"), which keeps only rows
     * whose key tuple is absent from the given table.
     */
    protected StringBuilder appendWhereNotInTable(StringBuilder sb, String schema, String table, List<Field> idFields)
            throws SQLException {
        sb.append("ROW(");
        appendFields(sb, idFields);
        sb.append(") NOT IN (SELECT ");
        appendFields(sb, idFields);
        sb.append(" FROM ");
        appendSchema(sb, schema);
        appendTable(sb, table);
        sb.append(")");
        return sb;
    }

    /**
     * A null schema leaves the table name unqualified.
     */
    private void appendSchema(StringBuilder sb, String schema) throws SQLException {
        if (schema != null) {
            appendEscapedIdentifier(sb, schema);
            sb.append(".");
        }
    }

    /**
     * Uses the PostgreSQL driver to double-quote the name, so identifiers keep their exact case.
     */
    private StringBuilder appendEscapedIdentifier(StringBuilder sb, String identifier) throws SQLException {
        return Utils.escapeIdentifier(sb, identifier);
    }

    @SuppressWarnings("UnusedReturnValue")
    protected StringBuilder appendFields(StringBuilder sb, List<Field> fields) throws SQLException {
        boolean first = true;
        for (Field field : fields) {
            if (!first) {
                sb.append(",");
            }
            appendEscapedIdentifier(sb, field.getColumn());
            first = false;
        }
        return sb;
    }

    /**
     * A null prefix emits bare column names, and null excludedFields excludes nothing. Exclusion
     * relies on Field.equals through Collection.contains.
     */
    protected void appendFields(StringBuilder sb, String prefix, List<Field> fields, List<Field> excludedFields)
            throws SQLException {
        boolean first = true;
        for (Field field : fields) {
            if (contains(excludedFields, field)) {
                continue;
            }
            if (!first) {
                sb.append(',');
            }
            first = false;
            if (null != prefix) {
                sb.append(prefix).append('.');
            }
            appendEscapedIdentifier(sb, field.getColumn());
        }
    }

    /**
     * For id fields [k1, k2] with prefixes "s" and "d", produces d."k1" = s."k1" AND d."k2" =
     * s."k2".
     */
    protected StringBuilder appendWhereIds(StringBuilder sb, String sourcePrefix, String destinationPrefix,
            List<Field> idFields) throws SQLException {
        boolean first = true;
        for (Field idField : idFields) {
            if (!first) {
                sb.append(" AND ");
            }
            first = false;
            // Destination prefix
            sb.append(destinationPrefix).append(".");
            appendEscapedIdentifier(sb, idField.getColumn());
            sb.append(" = ").append(sourcePrefix).append(".");
            // Source prefix
            appendEscapedIdentifier(sb, idField.getColumn());
        }
        return sb;
    }

    private StringBuilder appendTable(StringBuilder sb, String table) throws SQLException {
        return appendEscapedIdentifier(sb, table);
    }

    /**
     * A null collection counts as containing nothing, which lets callers pass null exclusion
     * lists.
     */
    protected static <T> boolean contains(Collection<T> haystack, T needle) {
        if (null == haystack) {
            return false;
        }
        return haystack.contains(needle);
    }

    /**
     * Uses the type's resolved id fields as the primary key and all of its resolved fields as
     * columns.
     */
    protected AutoCloseableReference<String> createTempTable(String name, Connection conn, Type<?> type)
            throws SQLException {
        return createTempTable(name, conn, type.getResolvedIdFields(), type.getResolvedFields().getFields());
    }

    protected AutoCloseableReference<String> createTempTable(String name, Connection conn, List<Field> idFields,
            List<Field> fields) throws SQLException {
        // The name gets the gf_tmp_ prefix, and any table with that name is dropped first. A
        // TEMPORARY table is visible only to this session and is dropped again when the returned
        // reference closes.
        String tmpTable = "gf_tmp_" + name;
        dropTable(conn, tmpTable);
        try (Statement s = conn.createStatement()) {
            StringBuilder sb = new StringBuilder("CREATE TEMPORARY TABLE ");
            appendTable(sb, tmpTable).append(" (");
            appendCreateTableColumns(sb, idFields, fields);
            sb.append(")");

            if (log.isDebugEnabled()) {
                log.debug("{} {} createTempTable: execute: {}", txId, stopWatch.elapsedTimeMillis(), sb);
            }
            s.execute(sb.toString());
        }
        return new AutoCloseableReference<String>() {

            @Override
            public void onClose() {
                dropTable(conn, tmpTable);
            }

            @Override
            public String get() {
                return tmpTable;
            }
        };
    }

    protected StringBuilder appendDropTable(StringBuilder sb, String table) throws SQLException {
        sb.append("DROP TABLE IF EXISTS ");
        return appendTable(sb, table);
    }

    protected StringBuilder appendDropExternalTable(StringBuilder sb, String table) throws SQLException {
        sb.append("DROP EXTERNAL TABLE IF EXISTS ");
        return appendTable(sb, table);
    }

    /**
     * Every column definition is followed by a comma. That trailing comma is then either deleted
     * or followed by the key clause. For example, columns a and b with id a give
     * "a-def,b-def,PRIMARY KEY ("a")".
     */
    protected void appendCreateTableColumns(StringBuilder sb, List<Field> idFields, List<Field> fields)
            throws SQLException {
        for (Field field : fields) {
            sb.append(GpdbSqlFormatter.columnDefinition(field)).append(',');
        }
        if (idFields.isEmpty()) {
            // if the table doesn't have id fields
            // then there should be no primary key
            // so remove the last extraneous comma
            sb.delete(sb.length() - 1, sb.length());
        } else {
            // if the table does have id fields
            // then append them
            appendPrimaryKeyConstraint(sb, idFields);
        }
    }

    /**
     * Appends the quoted id columns as the table's primary key.
     */
    protected void appendPrimaryKeyConstraint(StringBuilder sb, List<Field> idFields) throws SQLException {
        sb.append("PRIMARY KEY (");
        appendFields(sb, idFields);
        sb.append(')');
    }

    // Package level access
    static class Transaction implements AutoCloseable {

        /**
         * Transaction wraps the operation's connection: begin() turns off autocommit, commit()
         * commits, and close() rolls back any uncommitted work and restores autocommit.
         */
        private final Connection conn;
        /**
         * Caches the distributed transaction id; commit() and close() clear it, so the next
         * getId() queries the server again.
         */
        private String txId;

        public static Transaction create(Connection conn, Logger log) throws SQLException {
            return new Transaction(conn, log);
        }

        public Transaction(Connection conn, Logger log) throws SQLException {
            this.conn = conn;
        }

        /**
         * execute() does not call this, so statements autocommit until a subclass calls begin().
         */
        void begin() throws SQLException {
            conn.setAutoCommit(false);
        }

        @SuppressWarnings("unused")
        void commit() throws SQLException {
            conn.commit();
            txId = null;
        }

        String getId() throws SQLException {
            if (null == txId) {
                txId = getDistributedTxId();
            }
            return txId;
        }

        protected String getDistributedTxId() throws SQLException {
            // The distributed id column name depends on the database major version
            StringBuilder sqlBuilder = new StringBuilder("SELECT x.");
            if (getDatabaseMajorVersion() < 12) {
                sqlBuilder.append("distributed_id");
            } else {
                sqlBuilder.append("distributed_xid");
            }
            // The query joins this session's gp_session_id setting with gp_distributed_xacts. Only
            // the first matching row is read, and no match raises a SQLException.
            sqlBuilder.append(" FROM pg_settings s, gp_distributed_xacts x ")
                    .append("WHERE s.setting::int = x.gp_session_id AND s.name = 'gp_session_id' ")
                    .append("AND x.state IN ('Active Distributed', 'None');");
            try (Statement s = conn.createStatement();
                 ResultSet rs = s.executeQuery(sqlBuilder.toString())) {
                if (!rs.next()) {
                    throw new SQLException("No active distributed transaction.");
                }
                return rs.getString(1);
            }
        }

        /**
         * Each call asks the driver's metadata; there is no caching.
         */
        protected int getDatabaseMajorVersion() throws SQLException {
            DatabaseMetaData databaseMetaData = conn.getMetaData();
            if (databaseMetaData == null) {
                throw new SQLException("unable to determine Greenplum major version - database metadata is null");
            }
            return databaseMetaData.getDatabaseMajorVersion();
        }

        @Override
        public void close() throws SQLException {
            // The cached id is cleared first, so it is reset even when the connection is already
            // closed and the method returns early.
            this.txId = null;
            if (conn.isClosed()) {

                return;
            }
            try {
                // Discards any uncommitted work; the finally block restores autocommit even if the
                // rollback throws.
                conn.rollback();

            } finally {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * Resources pairs a name, which is used to derive table names, with the URIs Greenplum reads
     * from or writes to. The URIs are copied into a HashSet, so duplicates collapse and order is
     * lost. getUris returns that internal set. Subclasses implement close() to release whatever
     * they hold.
     */
    public abstract static class Resources implements AutoCloseable {
        private final String name;
        private final HashSet<URI> uris;

        protected Resources(String name, Collection<URI> uris) {
            this.name = name;
            this.uris = new HashSet<>(uris);
        }

        public Set<URI> getUris() {
            return uris;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public abstract void close();
    }

    @Override
    public final void addOperationEventListener(OperationEventListener operationEventListener) {
        // Null is ignored; adding the same listener twice makes it receive every event twice.
        if (null != operationEventListener) {
            operationEventListeners.add(operationEventListener);
        }
    }

    @Override
    public final void addRowEventListener(RowEventListener rowEventListener) {
        if (null != rowEventListener) {
            rowEventListeners.add(rowEventListener);
        }
    }

    /**
     * Returns the live list, not a copy, so subclasses iterate it directly to publish row events.
     */
    protected final List<RowEventListener> getRowEventListeners() {
        return rowEventListeners;
    }

    /**
     * Listeners run in registration order on the calling thread; an exception from one listener
     * skips the rest and propagates to the caller.
     */
    protected final void fireBeforeType(TypeOperationEvent event) {
        for (OperationEventListener listener : operationEventListeners) {
            listener.onBeforeType(event);
        }
    }

    protected final void fireAfterType(TypeOperationEvent event) {
        for (OperationEventListener listener : operationEventListeners) {
            listener.onAfterType(event);
        }
    }

    protected final void fireBeforeCommit(CommitOperationEvent event) {
        for (OperationEventListener listener : operationEventListeners) {
            listener.onBeforeCommit(event);
        }
    }

    protected final void fireAfterCommit(CommitOperationEvent event) {
        for (OperationEventListener listener : operationEventListeners) {
            listener.onAfterCommit(event);
        }
    }

    /**
     * createExternalTable fires this after the table has been created, and the matching
     * after-event fires just before the table is dropped.
     */
    protected final void fireBeforeExternalTable(ExternalTableOperationEvent event) {
        for (OperationEventListener listener : operationEventListeners) {
            listener.onBeforeExternalTable(event);
        }
    }

    protected final void fireAfterExternalTable(ExternalTableOperationEvent event) {
        for (OperationEventListener listener : operationEventListeners) {
            listener.onAfterExternalTable(event);
        }
    }
}
