/*
 * Records the schema, table, id field names and fields that a region is mapped to, so that members
 * creating the same region can be checked for agreement. toData and fromData carry these four
 * values between members in a fixed order. checkCompatibility compares a newly created profile
 * against an existing one and returns an error message, or null when they match.
 */
package io.pivotal.gemfire.gpdb.config;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;

import org.apache.geode.DataSerializable;
import org.apache.geode.DataSerializer;
import org.apache.geode.internal.cache.CacheServiceProfile;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GpdbStoreCreationProfile implements CacheServiceProfile, DataSerializable {

    private String schemaName;
    private String tableName;
    private HashSet<String> idFields;
    private Fields fields;
    private static final Logger log = LogManager.getLogger();

    private final String DUP_TABLE_NAME = "Region %s is already mapped to %s, Could not map the region to %s";
    private final String DIFFERENT_ID_FIELDS = "Region %s is already mapped with a different key. Existing ids: %s New ids: %s";
    private final String DIFFERENT_FIELDS = "Region %s is already mapped with different fields. Existing fields: %s New fields: %s";

    /**
     * Needed so that DataSerializable deserialization can create an instance before filling it
     * through fromData.
     */
    public GpdbStoreCreationProfile() { }

    public GpdbStoreCreationProfile(String schemaName, String tableName, HashSet<String> idFields, Fields fields) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.idFields = idFields;
        this.fields = fields;
    }

    @Override
    public void toData(DataOutput dataOutput) throws IOException {
        DataSerializer.writeString(this.schemaName, dataOutput);
        DataSerializer.writeString(this.tableName, dataOutput);
        DataSerializer.writeHashSet(this.idFields, dataOutput);
        DataSerializer.writeObject(this.fields, dataOutput);
    }

    @Override
    public void fromData(DataInput dataInput) throws IOException, ClassNotFoundException {
        // Reads back in exactly the order toData wrote. Reordering either method alone would mix
        // up the values.
        this.schemaName = DataSerializer.readString(dataInput);
        this.tableName = DataSerializer.readString(dataInput);
        this.idFields = DataSerializer.readHashSet(dataInput);
        this.fields = (Fields) DataSerializer.readObject(dataInput);
    }

    @Override
    public String getId() {
        // Uses the class name, so profiles of this class are always paired with each other.
        return this.getClass().getName();
    }

    @Override
    public String checkCompatibility(String regionName, CacheServiceProfile cacheServiceProfile) {
        GpdbStoreCreationProfile existingProfile = (GpdbStoreCreationProfile) cacheServiceProfile;

        if (existingProfile == null)
            return null;

        // Schema and table must both match. For example, an existing public.orders against a new
        // public.items yields "Region r is already mapped to public.orders, Could not map the
        // region to public.items".
        if (!(existingProfile.getSchemaName().equals(this.schemaName) &&
              existingProfile.getTableName().equals(this.tableName))) {

            return String.format(DUP_TABLE_NAME,
                    regionName,
                    existingProfile.getSchemaName() + "." + existingProfile.getTableName(),
                    this.schemaName + "." + this.tableName);
        }

        // Uses set equality, so the order in which id names were given does not matter.
        if (!existingProfile.idFields.equals(this.idFields)) {
            return String.format(DIFFERENT_ID_FIELDS,
                    regionName,
                    existingProfile.idFields,
                    this.idFields);
        }

        // We either both have fields or both don't
        if (existingProfile.fields == null && this.fields == null)
            return null;

        if (existingProfile.fields == null && this.fields != null) {
            return String.format(DIFFERENT_FIELDS,
                regionName,
                existingProfile.fields,
                this.fields);
        }

        if (existingProfile.fields != null && this.fields == null) {
            return String.format(DIFFERENT_FIELDS,
                regionName,
                existingProfile.fields,
                this.fields);
        }

        // Fields.compareTo compares the lists pairwise and in order, so the same fields listed in
        // another order count as different.
        if (!existingProfile.fields.compareTo(this.fields)) {
            return String.format(DIFFERENT_FIELDS,
                    regionName,
                    existingProfile.fields,
                    this.fields);
        }

        return null;
    }

    @Override
    public String getMissingProfileMessage(boolean existsInThisMember) {
        return null;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() { return tableName; }

    public void setTableName(String newTableName) {
        this.tableName = newTableName;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[tableName=" + tableName + "][idFields=" + this.idFields + "][fields=" + this.fields + "]";
    }
}
