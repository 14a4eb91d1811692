/*
 * Gathers a parsed type element in two stages: the constructor takes the name, schema and table
 * attributes, and the id and fields children are attached afterwards through setId and addFields.
 * A subclass's toType can only use those children once both setters have run.
 */
package io.pivotal.gemfire.gpdb.config.xml;

import io.pivotal.gemfire.gpdb.config.Type;

import org.xml.sax.Attributes;

/**
 * A type element as parsed, with its id and fields, turned into a Type by toType.
 */
public abstract class TypeCreation<T> {

  protected final String name;
  protected final String schema;
  protected final String table;
  protected IdCreation idCreation;
  protected FieldsCreation fieldsCreation;

  public TypeCreation(Attributes atts) {
    this(atts.getValue(GpdbStoreXmlConstants.NAME), atts.getValue(GpdbStoreXmlConstants.SCHEMA),
        atts.getValue(GpdbStoreXmlConstants.TABLE));
  }

  public TypeCreation(String name, String schema, String table) {
    this.name = name;
    this.schema = schema;
    this.table = table;
  }

  public String getName() {
    return name;
  }

  public String getSchema() {
    return schema;
  }

  public String getTable() {
    return table;
  }

  public IdCreation getIdCreation() {
    return idCreation;
  }

  public FieldsCreation getFieldsCreation() {
    return fieldsCreation;
  }

  public void setId(IdCreation idCreation) {
    this.idCreation = idCreation;
  }

  /**
   * Replaces rather than appends, so a second fields element overwrites the first.
   */
  public void addFields(FieldsCreation fieldsCreation) {
    this.fieldsCreation = fieldsCreation;
  }

  public abstract Type<T> toType();
}
