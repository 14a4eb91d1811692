/*
 * Builds a column definition as the quoted column name, the type name and, for bit, varchar,
 * bpchar and varbit only, a size in parentheses.
 */
package io.pivotal.gemfire.gpdb.config;

import io.pivotal.gemfire.gpdb.util.sql.GpdbDataType;

import java.sql.SQLException;

import org.postgresql.core.Utils;

public class GpdbSqlFormatter {

    /**
     * Integer.MAX_VALUE marks a column without a length limit; varchar and varbit of that size are
     * written without a size.
     */
    private static final int NO_COLUMN_SIZE = Integer.MAX_VALUE;

    public static String columnDefinition(Field field) throws SQLException {
        return formatColumnName(field) + " " + formatColumnType(field) + formatColumnSize(field);
    }

    private static boolean requireSize(GpdbDataType type) {
        // Only these GPDB Datatypes require a size
        return type == GpdbDataType.bit ||
               type == GpdbDataType.varchar ||
               type == GpdbDataType.bpchar ||
               type == GpdbDataType.varbit;
    }

    private static String formatColumnType(Field field) throws RuntimeException {
        // bpchar is written as char and varbit with a limited size as bit varying; any other type,
        // and varbit without a size or with Integer.MAX_VALUE, falls through to the type's own
        // name.
        if (field.getType() == GpdbDataType.bpchar) {
            return "char";
        } else if (field.getType() == GpdbDataType.varbit && field.getColumnSize() != null && field.getColumnSize() != NO_COLUMN_SIZE) {
            return "bit varying";
        } else if (field.getType() == null) {
            throw new RuntimeException("Column \"" + field.getName() + "\" has type of null");
        } else {
            return field.getType().toString();
        }
    }

    private static String formatColumnName(Field field) throws SQLException {
        // Wraps the column in double quotes and escapes embedded quotes, so the name is used
        // exactly as stored on the field.
        return Utils.escapeIdentifier(null, field.getColumn()).toString();
    }

    /**
     * For example varchar with size 20 gives "(20)", a type outside requireSize with size 10 gives
     * "", and varchar with Integer.MAX_VALUE gives "".
     */
    private static String formatColumnSize(Field field) {
        GpdbDataType type = field.getType();
        StringBuilder columnSize = new StringBuilder();
        if (field.getColumnSize() != null) {
            columnSize.append("(")
                      .append(field.getColumnSize())
                      .append(")");
        }
        if (!requireSize(type)) {
            columnSize = new StringBuilder();
        }
        // Exclude the column size from any varchar whos column size is the max
        if (type == GpdbDataType.varchar &&
                field.getColumnSize() != null &&
                field.getColumnSize() == NO_COLUMN_SIZE) {
            columnSize = new StringBuilder();
        }
        // Exclude the column size from any varbit whos column size is the max
        if (type == GpdbDataType.varbit &&
                field.getColumnSize() != null &&
                field.getColumnSize() == NO_COLUMN_SIZE) {
            columnSize = new StringBuilder();
        }
        return columnSize.toString();
    }
}
