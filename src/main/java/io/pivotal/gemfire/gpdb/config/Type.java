package io.pivotal.gemfire.gpdb.config;

import io.pivotal.gemfire.gpdb.gpfdist.RowProducer;

import java.util.List;
import java.util.UUID;

import org.apache.geode.cache.Region;

/**
 * Maps a value type to schema.table, with its key and fields.
 */
public abstract class Type<T> {

    protected final String name;
    protected final String schema;
    protected final String table;
    protected final Id id;
    protected Fields fields;
    private Types types;


    /**
     * Schema and table must be non-null and are stored lowercased. The Id is bound back to this
     * type.
     */
    public Type(String name, String schema, String table, Id id, Fields fields) {
        this.name = name;
        this.schema = schema.toLowerCase();
        this.table = table.toLowerCase();
        this.id = id;
        id.setType(this);
        this.fields = fields;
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

    public Id getId() { return id; }

    /**
     * The fields as they stand, without resolving them; resolution itself fills them through here.
     */
    public Fields getFields() {
        return fields;
    }

    /**
     * Resolves on every call, so subclasses can fill the fields lazily.
     */
    public Fields getResolvedFields() {
        resolve();
        return fields;
    }

    public List<Field> getResolvedIdFields() {
        return id.getResolvedFields();
    }

    /**
     * Called on every getResolvedFields call, so it must be safe to repeat.
     */
    public abstract void resolve();

    public abstract void resetResolution();

    public void setTypes(Types types) {
        this.types = types;
    }

    public Types getTypes() { return this.types; }

    public abstract <K> RowProducer getRowProducer(Region<K, ?> region, UUID operationId);
}
