/*
 * Fills a TypePdx's field list from three sources: the Java class named by the type, PDX types in
 * the cache's type registry, and the column metadata of the type's table read over its store's
 * JDBC connection. The class and registry paths first try to instantiate the domain class and
 * serialize it. Class, PdxType and template are recorded on the TypePdx, which later calls reuse.
 * The database path matches each column to an existing field by name or column, then updates it or
 * adds a field according to DBResolutionSetting. All methods are static and need an existing
 * cache; the database path also needs a store added for the type in GpdbStoreManager.
 */
package io.pivotal.gemfire.gpdb.config;

import io.pivotal.gemfire.gpdb.util.PdxUtil;
import io.pivotal.gemfire.gpdb.util.sql.GpdbDataType;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.geode.cache.CacheFactory;
import org.apache.geode.internal.classloader.ClassPathLoader;
import org.apache.geode.internal.cache.GemFireCacheImpl;
import org.apache.geode.internal.util.StopWatch;
import org.apache.geode.pdx.FieldType;
import org.apache.geode.pdx.PdxInstance;
import org.apache.geode.pdx.PdxInstanceFactory;
import org.apache.geode.pdx.internal.PdxField;
import org.apache.geode.pdx.internal.PdxInstanceFactoryImpl;
import org.apache.geode.pdx.internal.PdxInstanceImpl;
import org.apache.geode.pdx.internal.PdxType;
import org.apache.geode.pdx.internal.TypeRegistry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A class to provide fields for a Type by various means.
 */
public class FieldsProvider {

    private static final Logger log = LogManager.getLogger();

    /**
     * SQL LIKE pattern matching any column name, so getColumns returns every column of the table.
     */
    private static final String WILDCARD = "%";

    /**
     * Note: DatabaseMetaData can have multiple columns with same name, but this is determined by the "source",
     * i.e. two columns with the same name could come from different tables.  Since we ask for only one table,
     * we take the simplification that the column names are unique.
     */
    private static final String TYPE_NAME = "TYPE_NAME";
    private static final String COLUMN_NAME = "COLUMN_NAME";
    private static final String COLUMN_SIZE = "COLUMN_SIZE";

    /**
     * Controls the database path: MAP_ALL_FIELDS_FROM_DATABASE adds fields for unmatched columns
     * and leaves matched fields untouched, UPDATE_EXISTING_FIELDS_ONLY updates matched fields and
     * never adds, SKIP_EXISTING_FIELDS_CREATE_NEW_FIELDS adds new fields and updates only matched
     * fields that have no column yet.
     */
    public enum DBResolutionSetting {
        MAP_ALL_FIELDS_FROM_DATABASE,
        UPDATE_EXISTING_FIELDS_ONLY,
        SKIP_EXISTING_FIELDS_CREATE_NEW_FIELDS
    }

    /** Inspect the TypePdx's associated domainClass and populate the Fields from that. */
    public static void setFieldsFromClass(TypePdx type) {
        // Declared fields win: a non-empty field list is never replaced or extended from the
        // class.
        Fields fields = type.getFields();
        if (!fields.hasNoFields()) {
            return;
        }
        initPdxFromClass(type);
        PdxType pdxType = type.getPdxType();
        // pdxType can be null here, for example when no class matches the name; the field list
        // then stays empty.
        if (Objects.nonNull(pdxType)) {
            // Each PDX field becomes a FieldPdx with only a name and value class, no column or
            // database type; those are filled later by the database path.
            pdxType.getFields().stream()
                    .forEach(pdxField -> fields.addField(new FieldPdx(pdxField.getFieldName(), null, null, getValueClassFromPdxWithDomainClass(pdxField, type))));
        }
    }

    /**
     * Inspect the Type Registry for a PDXType associated with the Type name, and populate the Fields.
     * <p>
     * If no PdxType could be found for the type, do nothing.
     */
    public static void setFieldsFromPdx(TypePdx type) {
        // Requires a cache to exist already; the cast gives access to the PDX type registry.
        GemFireCacheImpl cache = (GemFireCacheImpl) CacheFactory.getAnyInstance();
        TypeRegistry typeRegistry = cache.getPdxRegistry();
        Fields fields = type.getFields();
        // With no declared fields the list is built from the newest registered PDX type for this
        // class name; otherwise only value classes of declared fields are refined.
        if (fields.hasNoFields()) {
            setFieldsFromNewPdx(type, typeRegistry, fields);
            return;
        }
        // The domain class is tried first; only when it yields no PdxType is the registry scanned.
        initPdxFromClass(type);
        if (Objects.isNull(type.getPdxType())) {
            // Every entry whose class name matches is assigned in turn, so the last matching entry
            // visited wins.
            typeRegistry.typeMap().values().stream()
                    .forEach(v -> {
                        if (v.getClassName().equals(type.getName())) {
                            type.setPdxTemplate(getTemplateForType(v));
                            type.setPdxType(v);
                        }
                    });
        }
        PdxType pdxType = type.getPdxType();
        if (Objects.nonNull(pdxType)) {
            // PDX fields without a declared field of that name are ignored; declared fields only
            // get their value class overwritten.
            for (PdxField pdxField : pdxType.getFields()) {
                FieldPdx fieldByName = (FieldPdx) fields.getFieldByName(pdxField.getFieldName());
                if (fieldByName != null) {
                    fieldByName.setValueClass(getValueClassFromPdxWithDomainClass(pdxField, type));
                }
            }
        }
    }

    private static void setFieldsFromNewPdx(TypePdx type, TypeRegistry typeRegistry, Fields fields) {
        // Copying into a TreeMap orders the types by ascending integer id, and the code below
        // treats the highest id as the newest.
        TreeMap<Integer, PdxType> sortedTypeMap = new TreeMap<>(typeRegistry.typeMap());
        ArrayList<PdxType> matchingPdxTypes = new ArrayList<>();
        for (PdxType potentialPdxType : sortedTypeMap.values()) {
            if (potentialPdxType.getClassName().equals(type.getName())) {
                matchingPdxTypes.add(potentialPdxType);
            }
        }

        // No match leaves the type with no PdxType, template or fields.
        if (!matchingPdxTypes.isEmpty()) {
            // Get the newest version
            type.setPdxType(matchingPdxTypes.get(matchingPdxTypes.size() - 1));
            type.setPdxTemplate(instanceFromType(type.getPdxType()));
            // Value classes come straight from the PDX field type; unlike setFieldsFromClass,
            // OBJECT fields are not looked up on a domain class.
            type.getPdxType().getFields().stream()
                    .forEach(pdxField -> fields.addField(new FieldPdx(pdxField.getFieldName(), null, null, PdxUtil.toClass(pdxField.getFieldType()))));
        }
    }

    public static void setFieldsFromDB(TypePdx type, DBResolutionSetting setting, List<String> nucIgnoredFields, boolean withDefault) throws SQLException {
        populateFieldsFromDatabaseHelper(type, setting, nucIgnoredFields, withDefault);
    }

    /**
     * Loads the class named by the type only once; when loading fails PdxInstance.class is
     * recorded instead, which hasRealDomainClass treats as having no class.
     */
    private static void initClassForName(TypePdx type) {
        if (Objects.isNull(type.getDomainClass())) {
            Class<?> domainClass;
            try {
                domainClass = ClassPathLoader.getLatest().forName(type.getName());
            } catch (ClassNotFoundException e) {
                log.debug("No Class found for type. name={}.", type.getName());
                domainClass = PdxInstance.class;
            }
            type.setDomainClass(domainClass);
        }
    }

    /** Try to initialize the PdxType by constructing a domainClass object and serializing to a PdxInstance. */
    private static void initPdxFromClass(TypePdx type) {
        initClassForName(type);
        // An already set PdxType is kept; construction happens only for a loadable class.
        if (hasRealDomainClass(type) && Objects.isNull(type.getPdxType())) {
            try {
                // getConstructor needs a public no-arg constructor; any reflection failure is
                // logged and the type keeps no PdxType.
                Object object = type.getDomainClass().getConstructor().newInstance();
                PdxInstance pdxTemplate = PdxUtil.toPdxInstance(object);
                PdxType pdxType = ((PdxInstanceImpl) pdxTemplate).getPdxType();
                type.setPdxTemplate(pdxTemplate);
                type.setPdxType(pdxType);
            } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                log.error("Failed to create PDX instance for type={}", type.getName(), e);
            }
        }
    }

    /**
     * Builds a template with every field written as null, using the Java class mapped from its PDX
     * field type; newCreator is told whether the PDX type records a domain class.
     */
    private static PdxInstance getTemplateForType(PdxType pdxType) {
        GemFireCacheImpl cache = (GemFireCacheImpl) CacheFactory.getAnyInstance();
        PdxInstanceFactory factory = PdxInstanceFactoryImpl.newCreator(pdxType.getClassName(), !pdxType.getNoDomainClass(), cache);
        for (PdxField field : pdxType.getFields()) {
            factory.writeField(field.getFieldName(), null, PdxUtil.toClass(field.getFieldType()));
        }
        return factory.create();
    }

    /**
     * OBJECT fields of a real domain class take the declared Java field type, so a field declared
     * as BigDecimal yields BigDecimal rather than the generic OBJECT mapping. getDeclaredField
     * sees only fields declared on that class itself, so an inherited field logs a warning and
     * keeps the mapped class.
     */
    private static Class<?> getValueClassFromPdxWithDomainClass(PdxField pdxField, TypePdx type) {
        Class<?> valueType = PdxUtil.toClass(pdxField.getFieldType());
        if (FieldType.OBJECT == pdxField.getFieldType() && hasRealDomainClass(type)) {
            Class<?> domainClass = type.getDomainClass();
            try {
                java.lang.reflect.Field field = domainClass.getDeclaredField(pdxField.getFieldName());
                valueType = field.getType();
            } catch (NoSuchFieldException | SecurityException e) {
                log.warn("Failed to get Class field. type={}, pdxField={}", type, pdxField, e);
            }
        }
        return valueType;
    }

    private static boolean hasRealDomainClass(TypePdx type) {
        return !PdxInstance.class.equals(type.getDomainClass());
    }

    /**
     * Builds a template instance with default values, false or zero for booleans and numbers and
     * null for dates, strings and objects; used for types found only in the registry.
     */
    private static PdxInstance instanceFromType(PdxType pdxType) {
        GemFireCacheImpl cache = (GemFireCacheImpl) CacheFactory.getAnyInstance();
        PdxInstanceFactory factory = PdxInstanceFactoryImpl.newCreator(pdxType.getClassName(), !pdxType.getNoDomainClass(), cache);
        for (PdxField field : pdxType.getFields()) {
            String fieldName = field.getFieldName();
            // Any other type, such as arrays, byte or char, is written as null or its zero value.
            switch (field.getFieldType()) {
                case BOOLEAN:
                    factory.writeBoolean(fieldName, false);
                    break;
                case DATE:
                    factory.writeDate(fieldName, null);
                    break;
                case DOUBLE:
                    factory.writeDouble(fieldName, 0.0);
                    break;
                case FLOAT:
                    factory.writeFloat(fieldName, 0.0f);
                    break;
                case INT:
                    factory.writeInt(fieldName, 0);
                    break;
                case LONG:
                    factory.writeLong(fieldName, 0L);
                    break;
                case SHORT:
                    factory.writeShort(fieldName, (short) 0);
                    break;
                case STRING:
                    factory.writeString(fieldName, null);
                    break;
                case OBJECT:
                    factory.writeObject(fieldName, null);
                    break;
                default:
                    factory.writeField(fieldName, null, PdxUtil.toClass(field.getFieldType()));
            }
        }
        return factory.create();
    }

    /**
     * Reads the column metadata of the type's table and updates or adds fields according to the setting.
     * @throws SQLException If there is a problem connecting to or querying Greenplum, or the table has no metadata
     */
    private static void populateFieldsFromDatabaseHelper(TypePdx type, DBResolutionSetting setting, List<String> nucIgnoredFields, boolean withDefault) throws SQLException {

        StopWatch stopWatch = new StopWatch(true);

        Fields fields = type.getFields();
        String schema = type.getSchema();
        String table = type.getTable();
        // A store must have been added for this type with GpdbStoreManager.addStore before this
        // runs.
        Store store = GpdbStoreManager.INSTANCE.getStoreForType(type);
        try (Connection conn = store.getConnection()) {
            if (conn == null) {
                throw new SQLException("Unable to get connection object; check connection-url in jndi-binding.");
            }

            DatabaseMetaData databaseMetaData = conn.getMetaData();

            // Get columns matching the pattern
            // signature: getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
            try (ResultSet resultSet = databaseMetaData.getColumns(null, schema, table, WILDCARD)) {

                boolean readMetaData = false;
                while (resultSet.next()) {
                    // Means the Metadata query returned something, i.e. the table does exist.
                    readMetaData = true;

                    // Lowercased before matching, so nucIgnoredFields must be lowercase to match.
                    String columnName = resultSet.getString(COLUMN_NAME).toLowerCase();
                    String typeName = resultSet.getString(TYPE_NAME);
                    // A column whose nullability is unknown is treated as not nullable.
                    boolean nullable = (DatabaseMetaData.columnNullable == resultSet.getInt("NULLABLE"));
                    // getInt returns 0 when the driver reports no size, so columnSize is never
                    // null here.
                    Integer columnSize = resultSet.getInt(COLUMN_SIZE);
                    if (log.isDebugEnabled()) {
                        log.debug("Fetching from DB: columnName={}, typeName={}, nullable={}, columnSize={}.", columnName, typeName, nullable, columnSize);
                    }

                    // Looks up by field name first and falls back to the mapped column, both with
                    // the lowercased column name.
                    FieldPdx existingField = Optional.ofNullable((FieldPdx) fields.getFieldByName(columnName)).orElse((FieldPdx) fields.getFieldByColumn(columnName));
                    // Handle when there is an existing field defined by the user
                    if (existingField != null) {
                        // For example, a declared field with no column under
                        // SKIP_EXISTING_FIELDS_CREATE_NEW_FIELDS is updated, the same field with a
                        // column already set is left alone, and under MAP_ALL_FIELDS_FROM_DATABASE
                        // no matched field changes.
                        if (setting == DBResolutionSetting.UPDATE_EXISTING_FIELDS_ONLY || (existingField.getColumn() == null && setting == DBResolutionSetting.SKIP_EXISTING_FIELDS_CREATE_NEW_FIELDS)) {
                            updateField(existingField, columnName, columnSize, typeName, nullable, type.getPdxType());
                        }
                    } else {
                        // New fields need withDefault true, a setting that allows adding, and a
                        // column name not in the ignore list.
                        if (setting != DBResolutionSetting.UPDATE_EXISTING_FIELDS_ONLY && !nucIgnoredFields.contains(columnName) && withDefault) {
                            GpdbDataType gpdbDataType = GpdbDataType.valueOf(typeName);
                            // The new field uses the lowercased column name as both its name and
                            // its column.
                            FieldPdx field = new FieldPdx(columnName, columnName, gpdbDataType, gpdbDataType.getJavaClass(nullable), columnSize);
                            fields.addField(field);
                        }
                    }
                }

                // An empty result is treated as a missing table; the catch below logs it like a
                // connection failure.
                if (!readMetaData) {
                    throw new SQLException(String.format("Failed to get metadata for \"%s\".\"%s\".", schema, table));
                }
            }
        } catch (SQLException e) {
            // Logs and rethrows the same exception, so callers see the original SQLException.
            log.fatal("Unable to query DB for meta data about table", e);
            throw e;
        }

        if (log.isDebugEnabled()) {
            log.debug("Got fields in {}ms.", stopWatch.elapsedTimeMillis());
        }
    }

    /**
     * Column and size are always overwritten, while an existing database type is kept and a
     * differing column type only logs a warning.
     */
    private static void updateField(FieldPdx field, String columnName, Integer columnSize, String typeName, boolean nullable, PdxType pdxType) {
        field.setColumn(columnName);
        field.setColumnSize(columnSize);
        GpdbDataType gpdbDataType = GpdbDataType.valueOf(typeName);
        if (field.getType() == null) {
            field.setType(gpdbDataType);
        } else if (!field.getType().equals(gpdbDataType)) {
            log.warn("Database and Field type mismatch. field={}, column={}, expected={}, actual={}.", field.getName(), columnName, field.getType(), gpdbDataType);
        }
        // take the value class from the column when there is no PdxType, or the value class is unset or Object
        if (pdxType == null || (field.getValueClass() == null) || (pdxType != null && Object.class.equals(field.getValueClass()))) {
            // A value class from a domain class, such as String, survives while a PdxType exists;
            // Object is replaced by the column's class.
            field.setValueClass(gpdbDataType.getJavaClass(nullable));
        }
    }

}
