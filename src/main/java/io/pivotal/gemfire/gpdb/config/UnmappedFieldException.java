package io.pivotal.gemfire.gpdb.config;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Exception to indicate a field has been mapped to a non-existing column.
 */
public class UnmappedFieldException extends Exception {
  private static final long serialVersionUID = 1L;
  /**
   * The message lists every unmapped field name joined by ", ", for example "a, b".
   */
  public UnmappedFieldException(List<Field> unmappedFields, String table) {
    super("Could not find columns named '" +
       unmappedFields.stream().map(f->f.getName()).collect(Collectors.joining(", "))
       + "' in GPDB table " + table);
  }
}
