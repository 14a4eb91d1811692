package io.pivotal.gemfire.gpdb.config;

import io.pivotal.gemfire.gpdb.util.sql.GpdbDataType;

import java.io.Serializable;
import java.util.Objects;

/**
 * A named field of a Type, mapped to a table column of a Greenplum data type.
 */
public class Field implements Serializable {

    protected String name;
    protected String column;
    protected GpdbDataType type;
    protected Integer columnSize;

    public Field(String name, String column, GpdbDataType type, Integer columnSize) {
        this.name = name;
        this.column = column;
        this.type = type;
        this.columnSize = columnSize;
    }

    public String getName() {
        return name;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public GpdbDataType getType() {
        return type;
    }

    public void setType(GpdbDataType type) {
        this.type = type;
    }

    public Integer getColumnSize() {
        return columnSize;
    }

    public void setColumnSize(Integer columnSize) {
        this.columnSize = columnSize;
    }

    /**
     * True when the other field has the same name, column, type and column size.
     */
    public boolean compareTo(Field other) {
        return other != null && Objects.equals(name, other.name) && Objects.equals(column, other.column)
            && type == other.type && Objects.equals(columnSize, other.columnSize);
    }
}
