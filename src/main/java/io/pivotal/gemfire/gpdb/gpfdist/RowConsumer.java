package io.pivotal.gemfire.gpdb.gpfdist;

import java.io.IOException;
import java.io.Reader;

/**
 * Close is redeclared without checked exceptions, so callers need no catch.
 */
public interface RowConsumer extends AutoCloseable, RowResource {

  @Override
  public void close();
  
  public int consume(Reader buffer) throws IOException, InterruptedException;

}
