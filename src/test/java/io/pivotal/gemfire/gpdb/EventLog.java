/*
 * Test listener that writes one short tag per callback as a new row of the named table, so a test
 * can read back the exact order of operation and row events with read. Every callback goes through
 * GeodeCluster.sql, so events from any server land in the same table, ordered by its serial
 * column.
 */
package io.pivotal.gemfire.gpdb;

import io.pivotal.gemfire.gpdb.gpfdist.RowEvent;
import io.pivotal.gemfire.gpdb.gpfdist.RowEventListener;
import io.pivotal.gemfire.gpdb.operationevents.AbstractOperationEventListener;
import io.pivotal.gemfire.gpdb.operationevents.CommitOperationEvent;
import io.pivotal.gemfire.gpdb.operationevents.ExternalTableOperationEvent;
import io.pivotal.gemfire.gpdb.operationevents.TypeOperationEvent;

import java.sql.SQLException;

/**
 * Test listener: records each operation and row event, wherever it fires (the servers share the
 * test class path), in a PostgreSQL table (n serial, ev text).
 */
public class EventLog extends AbstractOperationEventListener implements RowEventListener {
  private static final long serialVersionUID = 1L;

  /**
   * Names a table with a serial n column and a text ev column; it must exist before any event
   * fires, or the insert fails.
   */
  private final String table;

  public EventLog(String table) {
    this.table = table;
  }

  /** The events recorded in the table, in order, separated by spaces. */
  public static String read(String table) throws SQLException {
    // With no rows, string_agg yields SQL NULL rather than an empty string.
    return GeodeCluster.query("SELECT string_agg(ev, ' ' ORDER BY n) FROM " + table);
  }

  private void log(String event) {
    try {
      GeodeCluster.sql("INSERT INTO " + table + " (ev) VALUES ('" + event + "')");
    } catch (SQLException e) {
      // Rethrown unchecked, since the listener callbacks cannot throw SQLException.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void onBeforeType(TypeOperationEvent event) {
    log("beforeType");
  }

  @Override
  public void onAfterType(TypeOperationEvent event) {
    log("afterType");
  }

  @Override
  public void onBeforeExternalTable(ExternalTableOperationEvent event) {
    log("beforeExternalTable");
  }

  @Override
  public void onAfterExternalTable(ExternalTableOperationEvent event) {
    log("afterExternalTable");
  }

  @Override
  public void onBeforeCommit(CommitOperationEvent event) {
    log("beforeCommit");
  }

  @Override
  public void onAfterCommit(CommitOperationEvent event) {
    log("afterCommit");
  }

  @Override
  public void onBeforeRow(RowEvent event) {
    log("row<");
  }

  @Override
  public void onAfterRow(RowEvent event) {
    log("row>");
  }
}
