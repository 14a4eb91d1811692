package io.pivotal.gemfire.gpdb.operationevents;

/**
 * The AbstractOperationEventListener can be extended to provide an empty implementation of all
 * operation event callback methods.
 */
public abstract class AbstractOperationEventListener implements OperationEventListener {

  private static final long serialVersionUID = 1L;

  @Override
  public void onBeforeType(TypeOperationEvent event) {
    // NOP
  }

  @Override
  public void onAfterType(TypeOperationEvent event) {
    // NOP
  }

  @Override
  public void onBeforeCommit(CommitOperationEvent event) {
    // NOP
  }

  @Override
  public void onAfterCommit(CommitOperationEvent event) {
    // NOP
  }

  @Override
  public void onAfterExternalTable(ExternalTableOperationEvent event) {
    // NOP
  }

  @Override
  public void onBeforeExternalTable(ExternalTableOperationEvent event) {
    // NOP
  }

}
