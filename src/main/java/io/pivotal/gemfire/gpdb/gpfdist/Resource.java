package io.pivotal.gemfire.gpdb.gpfdist;

/**
 * Supplies row endpoints; a direction may throw if unsupported.
 */
public interface Resource {

  RowProducer createRowProducer();
  RowConsumer createRowConsumer();
  
}
