/*
 * Runs an export inside one Greenplum transaction. Each member opens a row producer resource
 * serving its entries, Greenplum reads them through an external table into a temp table, and the
 * temp table is then copied or merged into the type's table. The counts are kept in fields and
 * returned by getResult. When entries are to be removed, their keys are collected before the
 * commit and deleted only after it.
 */
package io.pivotal.gemfire.gpdb.operations;

import io.pivotal.gemfire.gpdb.config.Field;
import io.pivotal.gemfire.gpdb.config.GpdbOperationManager;
import io.pivotal.gemfire.gpdb.config.Type;
import io.pivotal.gemfire.gpdb.functions.CollectKeysFunction;
import io.pivotal.gemfire.gpdb.functions.CreateRowProducerResourceFunction;
import io.pivotal.gemfire.gpdb.functions.DeleteCollectedKeysFunction;
import io.pivotal.gemfire.gpdb.functions.RemoveRowProducerResourceFunction;
import io.pivotal.gemfire.gpdb.functions.RowProducerResourceRowCountFunction;
import io.pivotal.gemfire.gpdb.gpfdist.RowEventListener;
import io.pivotal.gemfire.gpdb.operationevents.CommitOperationEvent;
import io.pivotal.gemfire.gpdb.operationevents.TypeOperationEvent;
import io.pivotal.gemfire.gpdb.service.AbstractExportConfiguration;
import io.pivotal.gemfire.gpdb.service.ExportResult;
import io.pivotal.gemfire.gpdb.service.ExportType;
import io.pivotal.gemfire.gpdb.util.AutoCloseableReference;
import io.pivotal.gemfire.gpdb.util.ResultCollectorReducers;
import io.pivotal.gemfire.gpdb.util.RowResourceArguments;

import java.net.URI;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.execute.FunctionService;
import org.apache.geode.cache.execute.ResultCollector;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Exports the region's entries to the type's table: Greenplum reads them from the members' gpfdist
 * resources into a temp table, from which the rows are inserted or updated as the export type says.
 */
public class ExportOperation extends OperationBase {

  private static final Logger log = LogManager.getLogger();

  public static final String OPERATION_NAME = "export";

  /**
   * Decides in doExecute how the temp table's rows reach the target: insert all, insert missing,
   * update, or update then insert missing.
   */
  private final ExportType exportType;

  private final boolean removeEntries;

  /**
   * Set by doExecute and read by getResult; each stays 0 for a step that the export type or
   * removeEntries skips, e.g. updatedCount under INSERT_ALL.
   */
  private int exportedCount = 0;
  private int insertedCount = 0;
  private int updatedCount = 0;
  private int removedCount = 0;

  public ExportOperation(AbstractExportConfiguration configuration) {
    super(ExportOperation.log, ExportOperation.OPERATION_NAME);
    this.exportType = configuration.getExportType();
    this.removeEntries = configuration.isRemoveEntries();
  }

  @Override
  protected void doExecute() throws Exception {
    // The transaction id also names the row resources and the temp table.
    tx.begin();

    txId = tx.getId();

    Type<?> type = store.getType();
    List<Field> idFields = type.getResolvedIdFields();
    List<Field> fields = type.getResolvedFields().getFields();

    TypeOperationEvent typeEvent = new TypeOperationEvent(operationId, getStore().getRegion(), txId, type);
    fireBeforeType(typeEvent);

    // Closing the resources removes each member's row producer; this happens after the copies and
    // the key collection but before the commit.
    try (Resources resources = createResources(txId, type, getRowEventListeners())) {
      // The resources close in reverse order: the external table before the temp table.
      try (AutoCloseableReference<String> tmpTable = createTempTable(txId, conn, type);
           AutoCloseableReference<String> externalTable = createExternalTable(conn, resources, tmpTable.get(), false)) {
        // Greenplum pulls every member's rows through the external table into the temp table here.
        copyTable(conn, null, externalTable.get(), null, tmpTable.get(), idFields, fields);
        // The exported count comes from the members' row producers rather than from the SQL insert
        // count.
        exportedCount = RowProducerResourceRowCountFunction.getResult(
            execute(RowProducerResourceRowCountFunction.ID, RowProducerResourceRowCountFunction.arguments(txId)));

        switch (exportType) {
          case INSERT_ALL:
            insertedCount = copyTable(conn, null, tmpTable.get(), type.getSchema(), type.getTable(), idFields, fields);
            break;
          case INSERT_MISSING:
            insertedCount = copyTable(conn, null, tmpTable.get(), type.getSchema(), type.getTable(), idFields, fields, true);
            break;
          case UPDATE:
            updatedCount = updateTable(tmpTable.get(), type, idFields, fields);
            break;
          case UPSERT:
            // Update first, so that the rows inserted next are not counted as updated too.
            updatedCount = updateTable(tmpTable.get(), type, idFields, fields);
            insertedCount = copyTable(conn, null, tmpTable.get(), type.getSchema(), type.getTable(), idFields, fields, true);
            break;
        }
      }

      if (removeEntries) {
        // The keys are those the row producers started with, so entries put during the export stay.
        execute(CollectKeysFunction.ID, txId).getResult();
      }

      fireAfterType(typeEvent);
    }

    // The commit event carries the connection, so beforeCommit listeners run while the transaction
    // is still open.
    CommitOperationEvent commitEvent = new CommitOperationEvent(operationId, getStore().getRegion(), txId, conn);
    fireBeforeCommit(commitEvent);
    tx.commit();
    if (log.isInfoEnabled()) {
      log.info("{} {} execute: Commited transaction.", txId, stopWatch.elapsedTimeMillis());
    }
    fireAfterCommit(commitEvent);

    // Entries are removed only once Greenplum holds them.
    if (removeEntries) {
      // removedCount is the sum of the entries each member deleted; a failure here leaves the
      // Greenplum rows already committed.
      removedCount = ResultCollectorReducers.sum(execute(DeleteCollectedKeysFunction.ID, txId));
    }
  }

  /**
   * Builds a single UPDATE from the temp table into the type's table and returns the JDBC count of
   * updated rows. The statement is registered under operationId while it runs, and the finally
   * block removes that registration even when the update fails.
   */
  private int updateTable(String srcTable, Type<?> type, List<Field> idFields, List<Field> fields) throws SQLException {
    try (Statement s = conn.createStatement()) {
      GpdbOperationManager.INSTANCE.addOperation(operationId, s);
      StringBuilder sb = appendUpdate(new StringBuilder(), null, srcTable, type.getSchema(), type.getTable(), idFields, fields);
      if (log.isDebugEnabled()) {
        log.debug("{} {} updateTable: executeUpdate: {}", txId, stopWatch.elapsedTimeMillis(), sb);
      }
      return s.executeUpdate(sb.toString());
    } finally {
      GpdbOperationManager.INSTANCE.removeOperation(operationId);
    }
  }

  @SuppressWarnings("unchecked")
  private <T> ResultCollector<T, List<T>> execute(String functionId, Object arguments) {
    // Runs the function on the members holding the store's region and casts the collector to
    // whatever result type the caller expects; a wrong T fails only when the results are read.
    return (ResultCollector<T, List<T>>) FunctionService.onRegion(store.getRegion()).withArgs(arguments).execute(functionId);
  }

  @SuppressWarnings("unchecked")
  protected Resources createResources(final String name, final Type<?> type, final List<RowEventListener> rowEventListeners)
      throws OperationException {
    // Runs on the members hosting the region's primary data; each member returns one URI.
    ResultCollector<URI, List<URI>> results = execute(CreateRowProducerResourceFunction.ID,
        new RowResourceArguments(name, type.getName(), rowEventListeners, operationId));
    try {
      // Waits at most 30 seconds for every member's URI. The anonymous close asks the members to
      // drop the resources with this name, and logs a failure instead of throwing it, so the
      // export's own exception is not replaced.
      Resources resources = new Resources(name, results.getResult(30L, TimeUnit.SECONDS)) {
        @Override
        public void close() {
          try {
            execute(RemoveRowProducerResourceFunction.ID, RemoveRowProducerResourceFunction.arguments(name)).getResult();
          } catch (Exception e) {
            log.error(e);
          }
        }
      };
      if (log.isDebugEnabled()) {
        log.debug("{} {} createResources: Created resources {}.", txId, stopWatch.elapsedTimeMillis(), resources);
      }
      return resources;
    } catch (InterruptedException e) {
      throw new OperationException(e);
    }
  }

  @Override
  public Object getResult() {
    // Reports the counts as doExecute left them; before it runs, or after a failure, they hold
    // only what was reached.
    return new ExportResult(exportedCount, insertedCount, updatedCount, removedCount);
  }
}
