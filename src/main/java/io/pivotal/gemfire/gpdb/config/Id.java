package io.pivotal.gemfire.gpdb.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Key of a Type, given as field names and resolved later against that type's fields.
 * The given list is stored as is, not copied.
 */
public class Id {

    private Type<?> type;
    private final List<String> fields;
    private List<Field> resolvedFields;

    public Id(List<String> fields) {
        this.fields = fields;
    }

    public void setType(Type<?> type) {
        this.type = type;
    }

    public List<String> getFields() {
        return fields;
    }

    /**
     * Resolves on the first call and caches an unmodifiable list. setType must be called first.
     * The type is resolved first.
     * Names match case-insensitively, and an unknown name throws.
     */
    public List<Field> getResolvedFields() {
        if (null == resolvedFields) {
           type.resolve();
           List<Field> resolvedFields = new ArrayList<Field>(fields.size());

           for (String field : fields) {
              Field resolvedField = type.getFields().getFieldByName(field);
              if (null == resolvedField) {
                  throw new RuntimeException("Id fields '" + field + "' not found.");
              }
              resolvedFields.add(resolvedField);
           }

           this.resolvedFields = Collections.unmodifiableList(resolvedFields);
        }

        return resolvedFields;
    }
}
