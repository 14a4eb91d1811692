package io.pivotal.gemfire.gpdb.gpfdist;

import java.io.IOException;
import java.io.Writer;

/**
 * Close is redeclared without checked exceptions, so callers need no catch.
 */
public interface RowProducer extends AutoCloseable, RowResource {

  @Override
  public void close();
  
  public int produce(Writer buffer) throws IOException, InterruptedException;
  
  public int getRowCount();

}
