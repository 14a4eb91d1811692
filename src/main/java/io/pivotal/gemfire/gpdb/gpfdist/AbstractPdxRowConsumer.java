/*
 * Converts the text of each column in a row into a typed field of a writable PDX instance. The
 * superclass calls setValue once per field with the raw character buffer. setValue gets the
 * field's PDX type from the subclass hook getPdxField and picks the matching converter. OBJECT
 * fields go through toObject, which chooses a conversion from the configured value class instead.
 * Types with no converter raise UnsupportedDataTypeException.
 */
package io.pivotal.gemfire.gpdb.gpfdist;

import io.pivotal.gemfire.gpdb.config.Field;
import io.pivotal.gemfire.gpdb.config.FieldPdx;
import io.pivotal.gemfire.gpdb.util.UnsupportedDataTypeException;

import java.nio.CharBuffer;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import org.apache.geode.pdx.WritablePdxInstance;
import org.apache.geode.pdx.internal.PdxField;
import org.apache.logging.log4j.Logger;

public abstract class AbstractPdxRowConsumer extends AbstractRowConsumer<WritablePdxInstance> {

    public AbstractPdxRowConsumer(Logger log, List<Field> fields, UUID operationId) {
        super(log, fields, operationId);
    }

    /**
     * Gets a PdxField for the field with the specified fieldName.
     */
    @SuppressWarnings("deprecation")
    protected abstract PdxField getPdxField(String fieldName);

    @Override
    protected void setValue(final WritablePdxInstance instance, final Field field, final CharBuffer value) {
        String fieldName = field.getName();
        // The subclass must return a non-null PdxField for every configured field name, because
        // its type is read below without a check.
        PdxField pdxField = getPdxField(fieldName);

        if (traceEnabled) {
            log.trace("writeValue: field={}, value={}", field, value);
        }

        // The PDX field type, not the source column type, selects the converter; for example, an
        // INT PDX field always gets toInt(value).
        switch (pdxField.getFieldType()) {
            case BOOLEAN: {
                instance.setField(fieldName, toBoolean(value));
                break;
            }
            case DATE: {
                instance.setField(fieldName, toDate(value));
                break;
            }
            case DOUBLE: {
                instance.setField(fieldName, toDouble(value));
                break;
            }
            case FLOAT: {
                instance.setField(fieldName, toFloat(value));
                break;
            }
            case INT: {
                instance.setField(fieldName, toInt(value));
                break;
            }
            case LONG: {
                instance.setField(fieldName, toLong(value));
                break;
            }
            case SHORT: {
                instance.setField(fieldName, toShort(value));
                break;
            }
            case STRING: {
                instance.setField(fieldName, toString(value));
                break;
            }
            case OBJECT: {
                // This cast requires that OBJECT fields are configured as FieldPdx; any other
                // Field subtype throws ClassCastException here.
                instance.setField(fieldName, toObject((FieldPdx) field, value));
                break;
            }
            case BYTE_ARRAY:
            case DOUBLE_ARRAY:
            case OBJECT_ARRAY:
            case BYTE:
            case CHAR:
            // Array, byte and char PDX types share the default branch, so each of them throws with
            // a message naming both the source type and the PDX type.
            default: {
                throw new UnsupportedDataTypeException("Unsupported Data Type found. GPDB datatype: " + field.getType().name() +
                        ", conversion to " + pdxField.getFieldType() + " is not supported.");

            }
        }
    }


    /**
     * Maps an OBJECT field to a boxed or JDBC value chosen by the value class configured on the
     * FieldPdx; a null input returns null before the class is examined.
     */
    private Object toObject(FieldPdx field, CharBuffer value) {
        if (isNull(value)) {
            return null;
        }

        // Matching is on the exact class name, so a subclass of a listed type falls through to the
        // default error.
        switch (field.getValueClass().getName()) {
            case "java.lang.Long": {
                return toLong(value);
            }
            case "java.lang.Integer": {
                return toInt(value);
            }
            case "java.lang.Double": {
                return toDouble(value);
            }
            case "java.lang.Float": {
                return toFloat(value);
            }
            case "java.lang.Short": {
                return toShort(value);
            }
            case "java.math.BigInteger": {
                return toBigInteger(value);
            }
            case "java.math.BigDecimal": {
                return toBigDecimal(value);
            }
            case "java.lang.Boolean": {
                return toBoolean(value);
            }
            case "java.util.BitSet": {
                return toBitSet(value);
            }
            case "java.sql.Date": {
                // Date, Time and Timestamp all reuse the toDate parse and copy its millisecond
                // value into the requested JDBC type.
                return new java.sql.Date(toDate(value).getTime());
            }
            case "java.sql.Time": {
                return new java.sql.Time(toDate(value).getTime());
            }
            case "java.sql.Timestamp": {
                return new java.sql.Timestamp(toDate(value).getTime());
            }
            default: {
                throw new UnsupportedDataTypeException("Unsupported Data Type found: " + field.getType().name());
            }
        }
    }

}
