package io.pivotal.gemfire.gpdb.gpfdist;

import java.io.Serializable;

/**
 * Carries no state; serializable with a fixed version id.
 */
public class RowEvent implements Serializable {

  private static final long serialVersionUID = 1L;
}
