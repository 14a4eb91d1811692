/*
 * Turns a parsed XML field element into a FieldPdx. It adds the optional "class" attribute to what
 * FieldCreation reads, maps the type name onto GpdbDataType and loads the value class by name.
 */
package io.pivotal.gemfire.gpdb.config.xml;

import io.pivotal.gemfire.gpdb.config.Field;
import io.pivotal.gemfire.gpdb.config.FieldPdx;
import io.pivotal.gemfire.gpdb.util.sql.GpdbDataType;

import org.apache.geode.internal.classloader.ClassPathLoader;
import org.xml.sax.Attributes;

public class FieldPdxCreation extends FieldCreation {

  private String valueClass;

  public FieldPdxCreation(Attributes atts) {
    super(atts);
    // Null when the element has no class attribute; toField then passes a null class.
    this.valueClass = atts.getValue("class");
  }

  public String getValueClass() {
    return valueClass;
  }

  @Override
  public Field toField() {
    Class<?> clazz = getClassForName(getValueClass());
    return new FieldPdx(getName(), getColumn(), getGpdbDataType(), clazz);
  }

  protected GpdbDataType getGpdbDataType() {
    // valueOf needs the exact enum constant name and throws IllegalArgumentException otherwise.
    return null == getType() ? null : GpdbDataType.valueOf(getType());
  }

  public static Class<?> getClassForName(String className) {
    if (null == className) {
      return null;
    }
    try {
      // Geode's class path loader is tried first, then Class.forName. If both fail, the first
      // exception is wrapped.
      return ClassPathLoader.getLatest().forName(className);
    } catch (ClassNotFoundException e) {
      // Fall back to the default class loader
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e1) {
        throw new RuntimeException(e);
      }
    }
  }
}
