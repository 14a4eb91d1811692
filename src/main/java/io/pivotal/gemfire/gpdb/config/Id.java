package io.pivotal.gemfire.gpdb.config;

import java.util.List;

/**
 * The given list is stored as is, not copied.
 */
public class Id {

    private final List<String> fields;

    public Id(List<String> fields) {
        this.fields = fields;
    }

    public List<String> getFields() {
        return fields;
    }
}
