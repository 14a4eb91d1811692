package io.pivotal.gemfire.gpdb.gpfdist;

/**
 * Returns the same producer on every call; never creates one.
 */
public class SingleUseReadOnlyResource extends ReadOnlyResource {

  final RowProducer rowProducer;

  public SingleUseReadOnlyResource(RowProducer rowProducer) {
    this.rowProducer = rowProducer;
  }

  @Override
  public RowProducer createRowProducer() {
    return rowProducer;
  }
}
