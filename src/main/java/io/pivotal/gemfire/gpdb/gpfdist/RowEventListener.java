package io.pivotal.gemfire.gpdb.gpfdist;

import java.io.Serializable;

/**
 * Called around each row; implementations must be serializable.
 */
public interface RowEventListener extends Serializable
{

  void onBeforeRow(RowEvent event);
  void onAfterRow(RowEvent event);
  
}
