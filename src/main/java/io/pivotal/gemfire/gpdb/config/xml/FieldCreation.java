/*
 * Holds the name, column and type attributes of a parsed field element as raw strings, and leaves
 * it to each subclass's toField to turn those strings into a Field.
 */
package io.pivotal.gemfire.gpdb.config.xml;

import io.pivotal.gemfire.gpdb.config.Field;

import org.xml.sax.Attributes;

/**
 * A field element as parsed, turned into a Field by toField.
 */
public abstract class FieldCreation {

  private final String name;
  private final String column;
  private final String type;

  /**
   * An attribute the element lacks leaves its field null, since Attributes.getValue returns null
   * for an unknown name.
   */
  public FieldCreation(Attributes atts) {
    this.name = atts.getValue(GpdbStoreXmlConstants.NAME);
    this.column = atts.getValue(GpdbStoreXmlConstants.COLUMN);
    this.type = atts.getValue(GpdbStoreXmlConstants.TYPE);
  }

  public String getName() {
    return name;
  }

  public String getColumn() {
    return column;
  }

  public String getType() {
    return type;
  }

  public abstract Field toField();
}
