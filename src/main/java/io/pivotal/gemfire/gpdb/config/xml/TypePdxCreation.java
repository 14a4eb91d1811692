/*
 * Builds the PDX variant of a type entry and converts it into a TypePdx, passing name, schema,
 * table and the id converted from its IdCreation. When no fields element was parsed, an empty
 * Fields list is used instead of null.
 */
package io.pivotal.gemfire.gpdb.config.xml;

import io.pivotal.gemfire.gpdb.config.Fields;
import io.pivotal.gemfire.gpdb.config.TypePdx;

import java.util.ArrayList;

import org.apache.geode.pdx.PdxInstance;
import org.xml.sax.Attributes;

public class TypePdxCreation extends TypeCreation<PdxInstance> {
  public TypePdxCreation(Attributes atts) {
    super(atts);
  }

  public TypePdxCreation(String name, String schema, String table) {
    super(name, schema, table);
  }

  @Override
  public TypePdx toType() {
    return new TypePdx(
      this.name,
      this.schema,
      this.table,
      this.idCreation.toId(),
      null == this.fieldsCreation
        ? new Fields(new ArrayList<>())
        : this.fieldsCreation.toFields());
  }
}
