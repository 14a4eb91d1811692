package io.pivotal.gemfire.gpdb.gpfdist;

/**
 * SharedRowProducer ignores null and already-registered listeners.
 */
public interface RowResource {

  void addListener(RowEventListener listener);
  
}
