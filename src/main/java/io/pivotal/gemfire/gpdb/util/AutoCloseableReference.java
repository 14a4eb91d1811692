/*
 * Wraps a value behind get() and calls the subclass's onClose() from close(), which finalize()
 * also calls. closed is set only after onClose() returns, so later closes skip it.
 */
package io.pivotal.gemfire.gpdb.util;

public abstract class AutoCloseableReference<V> implements AutoCloseable {
  protected boolean closed = false;

  /**
   * Gets the underlying object.
   */
  abstract public V get();

  /**
   * Release resources.
   * 
   * @throws Exception
   */
  abstract public void onClose() throws Exception;

  @Override
  public void close() throws Exception {
    if (!closed) {
      onClose();
      closed = true;
    }
  }
  
  @Override
  protected void finalize() throws Throwable {
    close();
    super.finalize();
  }
}
