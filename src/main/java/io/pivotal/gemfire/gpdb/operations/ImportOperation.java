/*
 * Runs an import inside a transaction from the base class. The store's type must have an id field;
 * otherwise the operation fails before any event fires or any resource is created. It sets up
 * row-consumer resources on the region's members through function execution. It then calls
 * copyTable with the type's schema, table and fields against an external table built on those
 * resources and a temporary table, and commits. Type and commit events are fired around those
 * steps. The copied row count accumulates in rowsTransferred, which getResult reports.
 */
package io.pivotal.gemfire.gpdb.operations;

import io.pivotal.gemfire.gpdb.config.Type;
import io.pivotal.gemfire.gpdb.functions.CreateRowConsumerResourceFunction;
import io.pivotal.gemfire.gpdb.functions.RemoveRowConsumerResourceFunction;
import io.pivotal.gemfire.gpdb.gpfdist.RowEventListener;
import io.pivotal.gemfire.gpdb.operationevents.CommitOperationEvent;
import io.pivotal.gemfire.gpdb.operationevents.TypeOperationEvent;
import io.pivotal.gemfire.gpdb.service.ImportResult;
import io.pivotal.gemfire.gpdb.util.AutoCloseableReference;
import io.pivotal.gemfire.gpdb.util.RowResourceArguments;

import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.execute.FunctionService;
import org.apache.geode.cache.execute.ResultCollector;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImportOperation extends OperationBase {

  private static final Logger log = LogManager.getLogger();

  public static final String OPERATION_NAME = "import";

  /**
   * Stays 0 if doExecute fails before copyTable returns, and getResult then reports 0.
   */
  private int rowsTransferred = 0;

  public ImportOperation() {
    super(ImportOperation.log, ImportOperation.OPERATION_NAME);
  }

  @Override
  public void doExecute()
      throws Exception {
    tx.begin();

    // The transaction id names both the row-consumer resources and the temporary table, so they
    // are tied to this transaction.
    txId = tx.getId();

    if (ImportOperation.log.isInfoEnabled()) {
      ImportOperation.log.info(
          "{} {} execute: Started transaction.",
          txId,
          stopWatch.elapsedTimeMillis());
    }

    Type type = store.getType();

    // Require an id field
    if (type.getResolvedIdFields().isEmpty()) {
      throw new OperationException("IMPORT: Could not perform Import without an Id Field in <gpdb:id>");
    }

    TypeOperationEvent typeEvent = new TypeOperationEvent(
        operationId, this.getStore().getRegion(), txId, type);
    fireBeforeType(typeEvent);

    // The resources must outlive both tables, because the external table is built from them.
    // Try-with-resources closes in reverse order: external table, then temporary table, then
    // resources.
    try (
        Resources resources = createResources(
            txId, type, getRowEventListeners())) {

      try (
          AutoCloseableReference<String> tmpTable = createTempTable(
              txId, conn, type);
          AutoCloseableReference<String> externalTable = createExternalTable(
              conn, resources, tmpTable.get(), true)
      ) {
        int rows = copyTable(
            conn,
            type.getSchema(),
            type.getTable(),
            null,
            externalTable.get(),
            type.getResolvedIdFields(),
            type.getResolvedFields().getFields());

        rowsTransferred += rows;
      }

      // This runs only if the copy succeeded and before the resources are closed. An exception
      // skips it, the commit, and both commit events.
      fireAfterType(typeEvent);
    }

    CommitOperationEvent commitEvent = new CommitOperationEvent(
        operationId, this.getStore().getRegion(), txId, conn);
    fireBeforeCommit(commitEvent);

    if (ImportOperation.log.isDebugEnabled()) {
      ImportOperation.log.debug(
          "{} {} execute: Committing transaction.",
          txId,
          stopWatch.elapsedTimeMillis());
    }

    // The commit comes after fireBeforeCommit, so listeners act on the still-open transaction.
    tx.commit();

    if (ImportOperation.log.isInfoEnabled()) {
      ImportOperation.log.info(
          "{} {} execute: Commited transaction.",
          txId,
          stopWatch.elapsedTimeMillis());
    }

    fireAfterCommit(commitEvent);
  }

  @SuppressWarnings("unchecked")
  protected Resources createResources(
      final String name,
      final Type<?> type,
      final List<RowEventListener> rowEventListeners)
      throws OperationException {
    // Runs the create function on the members hosting the store's region. Each member contributes
    // a URI to the result list that the Resources are built from.
    ResultCollector<URI, List<URI>> results
        = FunctionService.onRegion(this.store.getRegion())
        .withArgs(new RowResourceArguments(
            name,
            type.getName(),
            rowEventListeners,
            this.operationId))
        .execute(CreateRowConsumerResourceFunction.ID);

    try {
      // getResult waits at most 30 seconds for every member's URI. Geode's ResultCollector throws
      // if that time passes.
      Resources resources = new Resources(name, results.getResult(
          30L,
          TimeUnit.SECONDS)) {
        @Override
        public void close() {
          try {
            FunctionService.onRegion(ImportOperation.this.store.getRegion())
                .withArgs(RemoveRowConsumerResourceFunction.arguments(name))
                .execute(
                    RemoveRowConsumerResourceFunction.ID);
          }
          catch (Exception e) {
            ImportOperation.log.error(e);
          }
        }
      };

      if (ImportOperation.log.isDebugEnabled()) {
        ImportOperation.log.debug(
            "{} {} createResources: Created resources {}.",
            txId,
            stopWatch.elapsedTimeMillis(),
            resources);
      }

      return resources;
    }
    catch (InterruptedException e) {
      // An interrupt while waiting for the URIs is reported as an OperationException, and no
      // Resources object is returned.
      throw new OperationException(e);
    }
  }

  @Override
  public Object getResult() {
    return new ImportResult(rowsTransferred);
  }
}
