/*
 * Exports each type's deduplicated events into a per-type conflation table that accumulates
 * changes between synchronizations. For each type, rows flow from the gpfdist resource through an
 * external table into a temporary table. From there they are merged into gf_conflation_<table>:
 * existing ids are updated and new ids are inserted. When a conflation table is first created, a
 * gf_sync_<table>() database function is created alongside it to apply the table's contents and
 * then truncate it. Conflation listeners are notified around the merge step. Mismatches between
 * the event, read, copy and merge counts are logged as warnings instead of failing the operation.
 */
package io.pivotal.gemfire.gpdb.operations;

import io.pivotal.gemfire.gpdb.DeletableRowProducer;
import io.pivotal.gemfire.gpdb.config.Field;
import io.pivotal.gemfire.gpdb.config.Type;
import io.pivotal.gemfire.gpdb.util.AutoCloseableReference;
import io.pivotal.gemfire.gpdb.util.Collections;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/**
 * The IncrementalConflationExportOperation
 * 
 */
public class IncrementalConflationExportOperation extends IncrementalExportOperation
{

	public IncrementalConflationExportOperation()
	{
		super(LogManager.getLogger());
	}

	@Override
	protected void doIncremental(int eventsCount, Type<?> type, DeletableRowProducer rowProducer, Resources resources) throws SQLException, Exception
	{
		int copiedCount = 0, conflatedCount = 0, rowCount;

		// The nested try-with-resources closes the external table before the temporary table, and
		// only after both the copy and the conflation have finished using them.
		try (AutoCloseableReference<String> tmpTableReference = createTempTableIncremental(txId, conn, type)) {
			String tmpTable = tmpTableReference.get();
			try (AutoCloseableReference<String> extTableReference = createExternalTable(conn, resources, tmpTable)) {
				String extTable = extTableReference.get();
				copiedCount = copyTableIncremental(conn, extTable, tmpTable, type.getId().getResolvedFields(), type.getFields().getFields());
				fireBeforeConflationType(txId, type, conn, tmpTable);
				conflatedCount = doConflation(conn, tmpTable, type);
				fireAfterConflationType(txId, type);
			}
		}

		// Read after the copy, by which point the external table has pulled rows from the
		// producer. For 10 unique events, a full read gives 10; any other count only produces a
		// warning.
		rowCount = rowProducer.getRowCount();

		if (eventsCount != rowCount && log.isWarnEnabled()) {
			log.printf(Level.WARN, "%s %s execute: Reads expected %,d actual %,d.", txId, stopWatch.elapsedTimeMillis(), eventsCount, rowCount);
		}
		if (eventsCount != copiedCount && log.isWarnEnabled()) {
			log.printf(Level.WARN, "%s %s execute: Copy expected %,d actual %,d.", txId, stopWatch.elapsedTimeMillis(), eventsCount, copiedCount);
		}
		if (copiedCount != conflatedCount && log.isWarnEnabled()) {
			log.printf(Level.WARN, "%s %s execute: Conflation expected %,d actual %,d.", txId, stopWatch.elapsedTimeMillis(), copiedCount, conflatedCount);
		}

	}

	/**
	 * Update runs before insert so each temporary row is counted once. With 5 temporary rows, 2 of
	 * whose ids already exist, the update touches 2 and the insert adds the other 3, giving 5 to
	 * compare with copiedCount. Reversing the order would insert 3 and then update all 5, giving
	 * 8.
	 */
	private int doConflation(Connection conn, String tmpTable, Type<?> type) throws SQLException
	{
		String conflationTable = "gf_conflation_" + type.getTable();
		int c = 0;
		// The delete marker column is merged like any other field, so the latest row for an id
		// overwrites whatever marker an earlier pending row for that id carried.
		List<Field> fields = Collections.copyAndAppend(type.getFields().getFields(), DeletableRowProducer.GF_DELETE);
		List<Field> idFields = type.getId().getResolvedFields();

		// Must precede the update and insert, which both assume the conflation table exists.
		createConflationTable(conn, conflationTable, type);
		c = doConflationUpdate(conn, tmpTable, conflationTable, fields, idFields);
		c += doConflationInsert(conn, tmpTable, conflationTable, fields, idFields);

		if (log.isDebugEnabled()) {
			log.printf(Level.DEBUG, "%s %s doConflation: Conflated %,d rows", txId, stopWatch.elapsedTimeMillis(), c);
		}
		return c;
	}

	/**
	 * Sets the listed columns of each conflation row from the temporary row whose id fields match.
	 * Rows with no match are left for doConflationInsert. Returns the JDBC update count.
	 */
	protected int doConflationUpdate(Connection conn, String tmpTable, String conflationTable, List<Field> fields, List<Field> idFields) throws SQLException
	{

		int c = 0;

		try (Statement s = conn.createStatement()) {
			StringBuilder sb = new StringBuilder("UPDATE \"").append(conflationTable).append("\" AS d SET (");
			appendFields(sb, null, fields, idFields);
			sb.append(") = (");
			appendFields(sb, "s", fields, idFields);
			sb.append(") FROM \"").append(tmpTable).append("\" AS s WHERE ");
			appendWhereIds(sb, "s", "d", idFields);
			if (log.isDebugEnabled()) {
				log.debug("{} {} doConflationUpdate: executeUpdate: {}", txId, stopWatch.elapsedTimeMillis(), sb);
			}
			c = s.executeUpdate(sb.toString());
		}

		return c;
	}

	/**
	 * Copies only temporary rows whose id tuple is not yet present in the conflation table. It
	 * therefore relies on running after the update step, so that no id is handled twice.
	 */
	protected int doConflationInsert(Connection conn, String tmpTable, String conflationTable, List<Field> fields, List<Field> idFields) throws SQLException
	{

		int c = 0;

		try (Statement s = conn.createStatement()) {
			StringBuilder sb = new StringBuilder("INSERT INTO \"").append(conflationTable).append("\" (");
			appendFields(sb, null, fields, null);
			sb.append(") SELECT ");
			appendFields(sb, null, fields, null);
			sb.append(" FROM \"").append(tmpTable).append("\" WHERE ROW(");
			appendFields(sb, idFields);
			sb.append(") NOT IN (SELECT ");
			appendFields(sb, idFields);
			sb.append(" FROM \"").append(conflationTable).append("\")");
			if (log.isDebugEnabled()) {
				log.debug("{} {} doConflationInsert: executeUpdate: {}", txId, stopWatch.elapsedTimeMillis(), sb);
			}
			c = s.executeUpdate(sb.toString());
		}

		return c;
	}

	/**
	 * Creates the conflation table and its sync function only when pg_class has no relation of
	 * that name. When such a relation exists, nothing is executed and the existing columns are
	 * left as they are.
	 */
	protected void createConflationTable(Connection conn, String conflationTable, Type<?> type) throws SQLException
	{
		String dstTable = type.getTable();
		List<Field> idFields = type.getId().getResolvedFields();
		List<Field> fields = type.getFields().getFields();
		try (Statement s = conn.createStatement()) {
			try (ResultSet rs = s.executeQuery("SELECT relname FROM pg_class WHERE relname='" + conflationTable + "'")) {
				if (rs.next()) {
				} else {
					StringBuilder sb = new StringBuilder("CREATE TABLE \"").append(conflationTable).append("\" (");
					appendCreateTableColumns(sb, idFields, Collections.copyAndAppend(fields, DeletableRowProducer.GF_DELETE));
					sb.append(")");
					if (log.isDebugEnabled()) {
						log.debug("{} {} createConflationTable: execute: {}", txId, stopWatch.elapsedTimeMillis(), sb);
					}
					s.execute(sb.toString());

					/* Create a function that, under an exclusive lock, applies the conflation table to the destination table and then truncates it */
					sb = new StringBuilder("CREATE OR REPLACE FUNCTION gf_sync_").append(dstTable).append("() RETURNS boolean AS $$ BEGIN LOCK TABLE \"").append(conflationTable).append("\" IN ACCESS EXCLUSIVE MODE; ");
					appendDelete(sb, conflationTable, dstTable, idFields, fields).append("; ");
					appendUpdate(sb, conflationTable, dstTable, idFields, fields).append("; ");
					appendInsert(sb, conflationTable, dstTable, idFields, fields).append("; ");
					appendTruncateTable(sb, conflationTable);
					sb.append("; RETURN true; END; $$ LANGUAGE plpgsql;");
					if (log.isDebugEnabled()) {
						log.debug("{} {} createConflationTable: execute: {}", txId, stopWatch.elapsedTimeMillis(), sb);
					}
					s.execute(sb.toString());
				}
			}
		}

	}

	/**
	 * Copy-on-write lets the fire methods iterate without locking while listeners are being added.
	 */
	private final CopyOnWriteArrayList<IncrementalConflationExportOperationEventListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Registering with super as well means the listener also receives the base type, commit and
	 * external-table events, not only the conflation ones.
	 */
	public final void addListener(IncrementalConflationExportOperationEventListener listener)
	{
		super.addListener(listener);
		listeners.add(listener);
	}

	protected void fireBeforeConflationType(String id, Type<?> type, Connection conn, String sourceTable)
	{
		for (IncrementalConflationExportOperationEventListener listener : listeners) {
			listener.onPreSyncronizeConflateType(id, type, conn, sourceTable);
		}
	}

	/**
	 * Fired only after conflation succeeds; if the merge throws, listeners see the before-event
	 * without a matching after-event.
	 */
	protected void fireAfterConflationType(String id, Type<?> type)
	{
		for (IncrementalConflationExportOperationEventListener listener : listeners) {
			listener.onPostSyncronizeConflateType(id, type);
		}
	}

}
