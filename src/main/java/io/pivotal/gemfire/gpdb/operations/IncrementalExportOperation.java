/*
 * Applies a batch of region events to a type's destination table through SQL. doIncremental stages
 * the batch in a temporary table that has an extra GF_DELETE column, filled from an external table
 * built over the batch resources. When the type has id fields, it deletes the rows flagged for
 * deletion, updates matching rows and inserts the rest. When it has none, it inserts straight from
 * the external table. Listeners are told before and after the delete step, and the resulting
 * counts are checked against the row producer.
 */
package io.pivotal.gemfire.gpdb.operations;

import com.gemstone.gemfire.cache.asyncqueue.AsyncEvent;

import io.pivotal.gemfire.gpdb.DeletableRowProducer;
import io.pivotal.gemfire.gpdb.config.Field;
import io.pivotal.gemfire.gpdb.config.Type;
import io.pivotal.gemfire.gpdb.util.AutoCloseableReference;
import io.pivotal.gemfire.gpdb.util.Collections;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IncrementalExportOperation extends AbstractIncrementalOperation implements IncrementalOperation<AsyncEvent<Object, ?>> {

    /**
     * Listeners for the delete-step events. A copy-on-write list lets firing iterate a fixed
     * snapshot even if addListener runs at the same time.
     */
    private final CopyOnWriteArrayList<IncrementalExportOperationEventListener> listeners = new CopyOnWriteArrayList<>();

    public IncrementalExportOperation() {
        super(LogManager.getLogger());
    }

    protected IncrementalExportOperation(Logger log) {
        super(log);
    }

    @Override
    public Object getResult() {
        // Incremental exports produce no result object, so every call to getResult throws.
        throw new UnsupportedOperationException();
    }

    /*
     * On Upsert, try and locate row by type id or primary key
     * if row is found UPDATE ELSE INSERT
     *
     */
    @Override
    protected void doIncremental(int eventsCount, Type<?> type, DeletableRowProducer rowProducer, Resources resources) throws SQLException, Exception {
        final int copiedCount;
        final int upsertCount;
        // Try-with-resources closes the external table reference before the temporary table
        // reference, which is the reverse of the order they were created in.
        try (AutoCloseableReference<String> tmpTableReference = createTempTableIncremental(txId, conn, type)) {
            String tmpTable = tmpTableReference.get();
            try (AutoCloseableReference<String> extTableReference = createExternalTable(conn, resources, tmpTable)) {
                final String extTable = extTableReference.get();
                final String dstTable = type.getTable();

                final List<Field> idFields = type.getId().getResolvedFields();
                final List<Field> fields = type.getFields().getFields();

                // With id fields, staged rows can be matched to destination rows, so deletes run
                // first and then updates and inserts. Without ids nothing can be matched, so only
                // rows not flagged as deletes are inserted, and that one count serves as both the
                // copy count and the upsert count.
                if (!idFields.isEmpty()) {
                    copiedCount = copyTableIncremental(conn, extTable, tmpTable, idFields, fields);
                    // Listeners see the filled staging table before any destination row is
                    // deleted.
                    firePreSynchronizeDeleteType(txId, type, conn, tmpTable);
                    int deletes = doDeletes(conn, tmpTable, dstTable, idFields, fields);
                    firePostSynchronizeDeleteType(txId, type);
                    if (rowProducer.getDeletes() != deletes) {
                        //TODO anything?
                    }
                    upsertCount = doUpserts(conn, tmpTable, dstTable, idFields, fields);
                } else {
                    copiedCount = upsertCount = doInserts(conn, extTable, dstTable, idFields, fields);
                }
            }
        }
       
        // The checks below only log warnings, so mismatched counts never fail the batch.
        final int rowCount = rowProducer.getRowCount();
        if ((eventsCount != rowCount) && log.isWarnEnabled()) {
            log.printf(Level.WARN, "%s %s execute: Reads expected %,d actual %,d.", txId, stopWatch.elapsedTimeMillis(), eventsCount, rowCount);
        }
        if ((eventsCount != copiedCount) && log.isWarnEnabled()) {
            log.printf(Level.WARN, "%s %s execute: Copy expected %,d actual %,d.", txId, stopWatch.elapsedTimeMillis(), eventsCount, copiedCount);
        }
        // Deleted rows are left out of the expected upserts. For example, 10 rows with 3 deletes
        // expect 7, and 4 updates plus 3 inserts give 7, so no warning is logged.
        final int upsertRowCount = rowProducer.getRowCount() - rowProducer.getDeletes();
        if ((upsertRowCount != upsertCount) && log.isWarnEnabled()) {
            log.printf(Level.WARN, "%s %s execute: Upserts expected %,d actual %,d.", txId, stopWatch.elapsedTimeMillis(), upsertRowCount, upsertCount);
        }
    }

    /**
     * The staging table gets the id fields plus the type's fields together with
     * DeletableRowProducer.GF_DELETE, so each staged row records whether it is a delete.
     */
    protected AutoCloseableReference<String> createTempTableIncremental(String name, Connection conn, Type<?> type) throws SQLException {
        return super.createTempTable(name, conn,
                type.getId().getResolvedFields(),
                Collections.copyAndAppend(type.getFields().getFields(), DeletableRowProducer.GF_DELETE));
    }

    /**
     * Uses the same field list, including GF_DELETE, as createTempTableIncremental so the copied
     * columns line up with the staging table. The final false is passed straight to copyTable.
     */
    protected int copyTableIncremental(Connection conn, String sourceTable, String destinationTable, List<Field> idFields, List<Field> fields) throws SQLException {
        return super.copyTable(conn, sourceTable, destinationTable,
                idFields,
                Collections.copyAndAppend(fields, DeletableRowProducer.GF_DELETE),
                false);
    }

    /**
     * Runs the statement built by appendDelete and returns the number of destination rows that
     * executeUpdate reports as removed.
     */
    private int doDeletes(Connection conn, String srcTable, String dstTable, List<Field> idFields, List<Field> fields) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            final StringBuilder sb = appendDelete(new StringBuilder(), srcTable, dstTable, idFields, fields);
            if (log.isDebugEnabled()) {
                log.debug("{} {} doDeletes: executeUpdate: {}", txId, stopWatch.elapsedTimeMillis(), sb);
            }
            final int count = statement.executeUpdate(sb.toString());
            if (log.isDebugEnabled()) {
                log.printf(Level.DEBUG, "%s %s doDeletes: Deleted %,d rows", txId, stopWatch.elapsedTimeMillis(), count);
            }
            return count;
        }
    }

    /**
     * Produces, for example, DELETE FROM "orders" AS d USING "tmp" AS s WHERE s.gf_delete = TRUE
     * AND followed by the id match from appendWhereIds. Only destination rows whose ids match a
     * flagged staged row are removed.
     */
    protected StringBuilder appendDelete(StringBuilder sb, String srcTable, String dstTable, List<Field> idFields, List<Field> fields) {
        sb.append("DELETE FROM \"").append(dstTable).append("\" AS d ")
                .append("USING \"").append(srcTable).append("\" AS s ")
                .append("WHERE s.gf_delete = TRUE AND ");

        // append WHERE clause
        appendWhereIds(sb, "s", "d", idFields);
        return sb;
    }

    private int doUpdates(Connection conn, String srcTable, String dstTable, List<Field> idFields, List<Field> fields) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            final StringBuilder sb = appendUpdate(new StringBuilder(), srcTable, dstTable, idFields, fields);
            if (log.isDebugEnabled()) {
                log.debug("{} {} doUpdates: executeUpdate: {}", txId, stopWatch.elapsedTimeMillis(), sb);
            }
            final int count = statement.executeUpdate(sb.toString());
            if (log.isDebugEnabled()) {
                log.printf(Level.DEBUG, "%s %s doUpdates: Updated %,d rows", txId, stopWatch.elapsedTimeMillis(), count);
            }
            return count;
        }
    }

    @Override
    protected StringBuilder appendUpdate(StringBuilder sb, String srcTable, String dstTable, List<Field> idFields, List<Field> fields) {
        // Sets the destination columns from the matching staged row and joins the two on their ids
        // through appendWhereIds. Staged rows flagged for deletion are skipped.
        sb.append("UPDATE \"").append(dstTable).append("\" AS d ")
                .append("SET (");

        appendFields(sb, null, fields, idFields);

        sb.append(") = (");

        // append FROM fields
        appendFields(sb, "s", fields, idFields);

        sb.append(") ")
                .append("FROM \"").append(srcTable).append("\" AS s ")
                .append("WHERE s.gf_delete <> TRUE AND ");

        // append WHERE clause
        appendWhereIds(sb, "s", "d", idFields);
        return sb;
    }

    private int doInserts(Connection conn, String srcTable, String dstTable, List<Field> idFields, List<Field> fields) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            final StringBuilder sb = appendInsert(new StringBuilder(), srcTable, dstTable, idFields, fields);
            if (log.isDebugEnabled()) {
                log.debug("{} {} doInserts: executeUpdate: {}", txId, stopWatch.elapsedTimeMillis(), sb);
            }
            final int count = statement.executeUpdate(sb.toString());
            if (log.isDebugEnabled()) {
                log.printf(Level.DEBUG, "%s %s doInserts: Inserted %,d rows", txId, stopWatch.elapsedTimeMillis(), count);
            }
            return count;
        }
    }

    /**
     * Copies source rows not flagged as deletes into the destination. When ids exist, the ROW(...)
     * NOT IN subquery skips rows whose id is already in the destination, so rows just updated by
     * doUpserts are not inserted again.
     */
    protected StringBuilder appendInsert(StringBuilder sb, String srcTable, String dstTable, List<Field> idFields, List<Field> fields) {
        sb.append("INSERT INTO \"").append(dstTable).append("\" (");
        appendFields(sb, fields);
        sb.append(") SELECT ");
        appendFields(sb, fields);
        sb.append(" FROM \"").append(srcTable).append("\" WHERE gf_delete <> TRUE");

        // append NOT IN clause (prevents insert duplicates based on id)
        if (!idFields.isEmpty()) {
            sb.append(" AND ROW(");
            appendFields(sb, idFields);
            sb.append(") NOT IN (SELECT ");
            appendFields(sb, idFields);
            sb.append(" FROM \"").append(dstTable).append("\")");
        }
        return sb;
    }

    private int doUpserts(Connection conn, String srcTable, String dstTable, List<Field> idFields, List<Field> fields) throws SQLException {
        int upserts = 0;
        // Updates must run before inserts. The insert skips ids already present, so if it ran
        // first the update would then touch the new rows as well and the upsert count would
        // include them twice.
        if (!idFields.isEmpty()) {
            upserts += doUpdates(conn, srcTable, dstTable, idFields, fields);
        }
        upserts += doInserts(conn, srcTable, dstTable, idFields, fields);
        return upserts;
    }

    /**
     * Registers the listener with the base class for the general events and keeps it here for the
     * delete-step events. Being final, this method cannot be overridden in a way that skips either
     * registration.
     */
    public final void addListener(IncrementalExportOperationEventListener listener) {
        super.addListener(listener);
        listeners.add(listener);
    }

    protected void firePreSynchronizeDeleteType(final String id, final Type<?> type, Connection conn, String sourceTable) {
        // Listeners are notified in the order they were added.
        for (IncrementalExportOperationEventListener listener : listeners) {
            listener.onPreSynchronizeDeleteType(id, type, conn, sourceTable);
        }
    }

    protected void firePostSynchronizeDeleteType(final String id, final Type<?> type) {
        for (IncrementalExportOperationEventListener listener : listeners) {
            listener.onPostSynchronizeDeleteType(id, type);
        }
    }

}
