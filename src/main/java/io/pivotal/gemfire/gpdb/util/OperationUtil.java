/*
 * Compares two Field lists by their column names as sets, so order and duplicates are ignored; for
 * example, columns [a, b, a] equal [b, a].
 */
package io.pivotal.gemfire.gpdb.util;

import io.pivotal.gemfire.gpdb.config.Field;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class OperationUtil {

  public static boolean listEqualsNoOrder(List<Field> idFields, List<Field> fields) {
    Set<String> idSet = new HashSet<>();
    Set<String> fieldSet = new HashSet<>();
    for (Field idField : idFields) {
      idSet.add(idField.getColumn());
    }
    for (Field field : fields) {
      fieldSet.add(field.getColumn());
    }
    return idSet.equals(fieldSet);
  }
}
