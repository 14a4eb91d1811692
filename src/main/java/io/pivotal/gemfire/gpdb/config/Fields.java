package io.pivotal.gemfire.gpdb.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Ordered field list with lookup by lowercased name and by lowercased column.
 */
public class Fields implements Serializable {

    private final List<Field> fields;
    private final Map<String, Field> fieldsByName;
    private final Map<String, Field> fieldsByColumn;

    /**
     * The given list is kept as is, not copied. addField appends to it, so it must be mutable.
     */
    public Fields(List<Field> fields) {
        this.fields = fields;
        this.fieldsByName = new HashMap<String, Field>();
        this.fieldsByColumn = new HashMap<String, Field>();

        for(Field field : fields)
            indexField(field);
    }

    public List<Field> getFields() {
        return fields;
    }

    public void addField(final Field field) {
        fields.add(field);
        indexField(field);
    }

    /**
     * Names and columns are keyed in lowercase, so lookups ignore case. A later field with the same name
     * or column replaces the earlier one in the index, though both stay in the list. A field with
     * a null column cannot be found by column.
     */
    protected void indexField(Field field) {
        fieldsByName.put(field.getName().toLowerCase(), field);

        if (null != field.getColumn()) {
            fieldsByColumn.put(field.getColumn().toLowerCase(), field);
        }
    }

    public boolean hasNoFields() {
        return fields.isEmpty();
    }

    /**
     * Drops the fields that map to no column, from the list and from the name index.
     */
    public void removeFieldsWithoutColumns() {
        fields.removeIf(field -> null == field.getColumn());
        fieldsByName.values().removeIf(field -> null == field.getColumn());
    }

    public Field getFieldByName(String name) {
        return fieldsByName.get(name.toLowerCase());
    }

    public Field getFieldByColumn(String column) {
        return fieldsByColumn.get(column.toLowerCase());
    }

    /**
     * Compare other Fields object to this Fields Object
     */
    public boolean compareTo(Fields other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (!(other instanceof Fields))
            return false;

        if (fields == null) {
            if (other.fields != null)
                return false;
        } else if (!compareFields(other.fields)) {
            return false;
        }
        return true;
    }

    /**
     * True only when both lists have the same length and the fields match pairwise in the same
     * order. A null entry matches only null.
     */
    private boolean compareFields(List<Field> other) {
        if (other == fields)
            return true;
        Iterator<Field> e1 = fields.iterator();
        Iterator<Field> e2 = other.iterator();
        while (e1.hasNext() && e2.hasNext()) {
            Field f1 = e1.next();
            Field f2 = e2.next();
            if(!(f1 == null ? f2 == null : f1.compareTo(f2))) {
                return false;
            }
        }
        return !(e1.hasNext() || e2.hasNext());
    }

    @Override
    public String toString() {
        return "Fields [fields=" + fields + "]";
    }
}
