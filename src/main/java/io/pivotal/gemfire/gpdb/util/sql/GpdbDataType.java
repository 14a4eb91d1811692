package io.pivotal.gemfire.gpdb.util.sql;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.util.BitSet;

/**
 * Supported mapping between SQL type, Java type, and Greenplum database type.
 * 
 * <p><b>NOTE:</b>&nbsp;&nbsp;
 * This is not a complete or comprehensive list of all Greenplum SQL types.
 * It only represents those types that have been identified to be used by the
 * GemFire-GPDB connectors.</p>
 */
public enum GpdbDataType {
    
    int8(java.sql.Types.BIGINT, long.class, Long.class),    // -5
    /**
     * The two-argument form stores the primitive for both lookups, so nullable lookups for
     * bigserial and serial yield long.class and int.class, unlike int8 and int4.
     */
    bigserial(java.sql.Types.BIGINT, long.class),
    /**
     * bit and varbit share Types.BIT, so a reverse lookup from sqlType to a constant is not
     * one-to-one; the same applies to text and varchar, time and timetz, and timestamp and
     * timestamptz.
     */
    bit(java.sql.Types.BIT, BitSet.class),  // java.sql.Types.BIT's Java type is Boolean/boolean,
                                            // not multiple bits - same is true for Types.BINARY
    varbit(java.sql.Types.BIT, BitSet.class),
    bool(java.sql.Types.BOOLEAN, boolean.class, Boolean.class), // 16
    /**
     * Entries built with a null class return null from both getJavaClass variants, so callers must
     * handle a null class for these types.
     */
    box(java.sql.Types.OTHER, null),
    bytea(java.sql.Types.BINARY, byte[].class), //-2
    bpchar(java.sql.Types.CHAR, String.class),    // 1
    varchar(java.sql.Types.VARCHAR, String.class),    // 12
    cidr(java.sql.Types.OTHER, InetAddress.class),
    circle(java.sql.Types.OTHER, null),
    date(java.sql.Types.DATE, java.sql.Date.class),
    numeric(java.sql.Types.NUMERIC, BigDecimal.class),
    float8(java.sql.Types.DOUBLE, double.class, Double.class),    // 8
    inet(java.sql.Types.OTHER, InetAddress.class),
    int4(java.sql.Types.INTEGER, int.class, Integer.class),
    interval(java.sql.Types.OTHER, null),
    lseg(java.sql.Types.OTHER, null),
    macaddr(java.sql.Types.OTHER, null),
    /**
     * money shares Types.DOUBLE and the double mapping with float8, so it is read and written as a
     * floating-point value.
     */
    money(java.sql.Types.DOUBLE, double.class, Double.class),
    path(java.sql.Types.OTHER, null),
    point(java.sql.Types.OTHER, null),
    polygon(java.sql.Types.OTHER, null),
    float4(java.sql.Types.REAL, float.class, Float.class), // 7
    serial(java.sql.Types.INTEGER, int.class),
    int2(java.sql.Types.SMALLINT, short.class, Short.class),
    text(java.sql.Types.VARCHAR, String.class),   // 12
    time(java.sql.Types.TIME, java.sql.Time.class),  // 92
    timetz(java.sql.Types.TIME, java.sql.Time.class),  //92
    timestamp(java.sql.Types.TIMESTAMP, java.sql.Timestamp.class),  //93
    timestamptz(java.sql.Types.TIMESTAMP, java.sql.Timestamp.class), //93
    xml(java.sql.Types.OTHER, null),
    ;
    
    /**
     * JDBC data type that is equivalent to an instance of GpdbDataType.
     * 
     * @see io.pivotal.gemfire.gpdb.util.sql.GpdbDataType#getSqlType()
     * @see java.sql.Types
     */
    private final int sqlType;
    
    /**
     * Defines the Java class that represents the Greenplum Database type. This is
     * provided as a convenience for Greenplum data types that have more than one Java
     * class mapping to it. <code>javaClass</code> represents the non-nullable
     * Java class mapping for a Greenplum type.
     * 
     */
    private final Class<?> javaClass;
    
    /**
     * Defines the Java class that represents the Greenplum Database type, if the Greenplum
     * column itself is nullable. This is provided as a convenience for Greenplum data
     * types that have more than one Java class mapping to it. <code>nullableClass</code>
     * represents the nullable Java class mapping for a Greenplum type.
     * 
     */
    private final Class<?> nullableClass;

    /**
     * Sets the <code>sqlType</code> field, which represents
     * the JDBC data type that is equivalent to the GPDB type.
     * <code>javaClass</code>  and <code>nullableClass</code> are
     * set to <code>null</code>.
     * 
     * @param sqlType the JDBC data type that is equivalent to the GPDB type
     */
    private GpdbDataType(int sqlType) {
        // Both classes end up null, so getJavaClass returns null for either flag.
        this(sqlType, null, null);
    }
    
    /**
     * Sets the <code>sqlType</code> field, which represents
     * the JDBC data type that is equivalent to the GPDB type.
     * <code>javaClass</code>  and <code>nullableClass</code> are
     * set to the <code>Class</code> that is represented by <code>javaClass</code>.
     * 
     * @param sqlType the JDBC data type that is equivalent to the GPDB type
     * @param clazz the class to set <code>javaClass</code> and <code>nullableClass</code> to
     */
    private GpdbDataType(int sqlType, Class<?> clazz) {
        // The same class fills both slots, so the nullable lookup returns the primitive when clazz
        // is primitive.
        this(sqlType, clazz, clazz);
    }
    
    /**
     * Sets the <code>sqlType</code> field, which represents
     * the JDBC data type that is equivalent to the GPDB type;
     * <code>javaClass</code> is set to the value of <code>clazz</code>; and
     * <code>nullableClass</code> is set to the value of <code>nullableClazz</code>.
     * 
     * @param sqlType the JDBC data type that is equivalent to the GPDB type
     * @param clazz the class to set <code>javaClass</code> to
     * @param nullableClazz the class to set <code>nullableClass</code> to
     */
    private GpdbDataType(int sqlType, Class<?> clazz, Class<?> nullableClazz) {
        // All three fields are final and set once here, so each constant's mapping is fixed for
        // the life of the JVM.
        this.sqlType = sqlType;
        javaClass = clazz;
        nullableClass = nullableClazz;
    }
    
    /**
     * Gets the JDBC data type that is equivalent to the GPDB type that
     * the enum instance represents.
     * 
     * @return the JDBC data type that is equivalent to the GPDB type
     */
    public int getSqlType() {
        return this.sqlType;
    }
    
    /**
     * Gets the Java class mapping for the GPDB database type. Depending on the GPDB
     * type, the class type is the same or may be different because more than 
     * one possible class can correspond to the GPDB type; the distinction depends on
     * whether the GPDB column is nullable.
     * 
     * <p>Internally calls {@link #getJavaClass(boolean)} with the parameter set to false.
     * 
     * @return the Java class associated with a GPDB type
     * @see #getJavaClass(boolean)
     */
    public Class<?> getJavaClass() {
        // The default gives the non-nullable class, for example int.class for int4.
        return getJavaClass(false);
    }
    
    /**
     * Gets the Java class mapping for the GPDB database type. Depending on the GPDB
     * type, the class type is the same or may be different depending on whether
     * the GPDB column is nullable.
     * 
     * @param nullable flag to indicate whether to get the non-nullable Java type or nullable one
     * @return the Java class associated with a GPDB type
     */
    public Class<?> getJavaClass(boolean nullable) {
        // A true flag returns the boxed class where one was given, for example Integer.class for
        // int4, so a null column value can be held.
        if (nullable)
            return nullableClass;
        else
            return javaClass;
    }

}
