package io.pivotal.gemfire.gpdb.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.geode.DataSerializer;
import org.apache.geode.internal.ByteBufferOutputStream;
import org.apache.geode.internal.classloader.ClassPathLoader;
import org.apache.geode.internal.cache.GemFireCacheImpl;
import org.apache.geode.internal.tcp.ByteBufferInputStream;
import org.apache.geode.pdx.FieldType;
import org.apache.geode.pdx.PdxInstance;
import org.apache.geode.pdx.internal.PdxType;
import org.apache.geode.pdx.internal.TypeRegistry;

public final class PdxUtil {

	/**
	 * getForPdx fails with the given message when the cache is closed.
	 */
	public static PdxType getOrCreatePdxType(final String className) {
		final GemFireCacheImpl cache = GemFireCacheImpl
				.getForPdx("PDX registry is unavailable because the Cache has been closed.");
		final TypeRegistry pdxRegistry = cache.getPdxRegistry();
		try {
			/*
			 * If the class can be loaded, find the PdxType by class.
			 */
			final Class<?> clazz = ClassPathLoader.getLatest().forName(className);
			// A loadable class with no registered type gets a new, unregistered PdxType marked as
			// having a class.
			final PdxType pdxType = pdxRegistry.getExistingTypeForClass(clazz);
			if (null != pdxType) {
				return pdxType;
			} else {
				return new PdxType(className, true);
			}
		} catch (final ClassNotFoundException e) {
			// Without the class on the classpath, the first registered type whose class name
			// matches is reused. Otherwise a new class-less type is returned.
			for (final PdxType pdxType : pdxRegistry.typeMap().values()) {
				if (pdxType.getClassName().equals(className)) {
					return pdxType;
				}
			}
			/*
			 * Return a new PdxType with hasClass set to false.
			 */
			return new PdxType(className, false);
		}
	}

	/**
	 * Primitive kinds map to their primitive TYPE classes, not wrappers, and array kinds to arrays
	 * of those. Kinds not listed throw IllegalStateException.
	 */
	public static Class<?> toClass(final FieldType fieldType) {
		switch (fieldType) {
		case BOOLEAN:
			return Boolean.TYPE;
		case BYTE:
			return Byte.TYPE;
		case CHAR:
			return Character.TYPE;
		case SHORT:
			return Short.TYPE;
		case INT:
			return Integer.TYPE;
		case LONG:
			return Long.TYPE;
		case FLOAT:
			return Float.TYPE;
		case DOUBLE:
			return Double.TYPE;
		case DATE:
			return Date.class;
		case STRING:
			return String.class;
		case OBJECT:
			return Object.class;
		case BOOLEAN_ARRAY:
			return boolean[].class;
		case CHAR_ARRAY:
			return char[].class;
		case BYTE_ARRAY:
			return byte[].class;
		case SHORT_ARRAY:
			return short[].class;
		case INT_ARRAY:
			return int[].class;
		case LONG_ARRAY:
			return long[].class;
		case FLOAT_ARRAY:
			return float[].class;
		case DOUBLE_ARRAY:
			return double[].class;
		case STRING_ARRAY:
			return String[].class;
		case OBJECT_ARRAY:
			return Object[].class;
		case ARRAY_OF_BYTE_ARRAYS:
			return byte[][].class;
		default:
			throw new IllegalStateException("Unknown FieldType " + fieldType);
		}
	}

	/**
	 * Converts an object to a pdx instance by serializing and then
	 * deserializing it.
	 * 
	 * @param object
	 *            to convert to pdx instance.
	 * @return pdx instance for <tt>object</tt>
	 */
	public static PdxInstance toPdxInstance(Object object) {
		try {
			ByteBufferOutputStream byteBufferOutputStream = new ByteBufferOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteBufferOutputStream);
			DataSerializer.writeObject(object, dataOutputStream);
			dataOutputStream.close();
			// The cast succeeds only when deserialization yields a PdxInstance. Checked IO and
			// class-loading errors are rethrown unchecked.
			return (PdxInstance) DataSerializer
					.readObject(new ByteBufferInputStream(byteBufferOutputStream.getContentBuffer()));
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

}
