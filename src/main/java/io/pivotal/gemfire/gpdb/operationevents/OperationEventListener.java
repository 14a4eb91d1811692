package io.pivotal.gemfire.gpdb.operationevents;

import java.io.Serializable;

/**
 * The OperationEventListener interface can be implemented to take action before & 
 * after certain operations occur.
 * 
 * See {@link AbstractOperationEventListener}
 */
public interface OperationEventListener extends Serializable {

  /**
   * Invoked before a type is exported/imported.
   */
  void onBeforeType(TypeOperationEvent event);

  /**
   * Invoked after a type is exported/imported.
   */
  void onAfterType(TypeOperationEvent event);

  /**
   * Invoked immediately before an External Table operation of an
   * export/import.
   */
  void onBeforeExternalTable(ExternalTableOperationEvent event);
  
  /**
   * Invoked immediately after an External Table operation of an
   * export/import.
   */
  void onAfterExternalTable(ExternalTableOperationEvent event);

  /**
   * Invoked immediately before committing the transaction of an
   * export/import.
   */
  void onBeforeCommit(CommitOperationEvent event);

  /**
   * Invoked immediately after committing the transaction of an
   * export/import.
   */
  void onAfterCommit(CommitOperationEvent event);

}
