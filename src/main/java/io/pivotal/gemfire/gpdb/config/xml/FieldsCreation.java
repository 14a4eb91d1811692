/*
 * Collects FieldCreation entries in the order they are added, then builds a Fields object by
 * calling toField on each entry, keeping that order.
 */
package io.pivotal.gemfire.gpdb.config.xml;

import io.pivotal.gemfire.gpdb.config.Field;
import io.pivotal.gemfire.gpdb.config.Fields;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class FieldsCreation {
  public ArrayList<FieldCreation> fieldCreations = new ArrayList<FieldCreation>();
  
  /**
   * The Attributes argument is ignored.
   */
  public FieldsCreation(Attributes atts) {
  }
  
  public void addField(FieldCreation field) {
    this.fieldCreations.add(field);
  }
  
  public Fields toFields() {
    ArrayList<Field> fields = new ArrayList<Field>(fieldCreations.size());
    for (FieldCreation fieldCreation : fieldCreations) {
      fields.add(fieldCreation.toField());
    }
    return new Fields(fields);
  }
}
