package io.pivotal.gemfire.gpdb.gpfdist;

public abstract class ReadOnlyResource implements Resource
{

  /**
   * Final, so no subclass can offer a consumer; every call throws.
   */
  @Override
  public final RowConsumer createRowConsumer()
  {
    throw new UnsupportedOperationException("Read only resource.");
  }
}
