/*
 * A Field that also records the Java class of the value stored under it.
 */
package io.pivotal.gemfire.gpdb.config;

import io.pivotal.gemfire.gpdb.util.sql.GpdbDataType;

public class FieldPdx extends Field {

    protected Class<?> valueClass;

    public FieldPdx(String name, String column, GpdbDataType type, Class<?> valueClass, Integer columnSize) {
        super(name, column, type, columnSize);
        this.valueClass = valueClass;
    }

    public FieldPdx(String name, String column, GpdbDataType type, Class<?> valueClass) {
        // Leaves the column size null, for fields that have none.
        this(name, column, type, valueClass, null);
    }

    public Class<?> getValueClass() {
        return valueClass;
    }

    public void setValueClass(Class<?> valueClass) {
        this.valueClass = valueClass;
    }

    @Override
    public String toString() {
        // Leaves out the column size, so two fields differing only in size print alike.
        return "PdxField [name=" + name + ", column=" + column + ", type=" + type + ", valueClass=" + valueClass
            + "]";
    }
}
