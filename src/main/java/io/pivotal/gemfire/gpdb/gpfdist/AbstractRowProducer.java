/*
 * Writes entries as delimited text rows with backslash escaping, the form the consumer in this
 * package reads back. produce pulls entries from next() until it returns null and converts each
 * with getObject. It lets filter skip entries, then writes getValue for every field with
 * delimiters between them and a newline after the row. writeValue dispatches on the runtime type
 * to the write* methods, and null becomes the escaped null marker. Listener events surround each
 * written row, and row and byte counts go to GGCMonitor every few thousand rows and once at the
 * end.
 */
package io.pivotal.gemfire.gpdb.gpfdist;

import io.pivotal.gemfire.gpdb.config.Field;
import io.pivotal.gemfire.gpdb.config.Type;
import io.pivotal.gemfire.gpdb.monitor.GGCMonitor;
import io.pivotal.gemfire.gpdb.monitor.GGCStatisticsCompositeKey;
import io.pivotal.gemfire.gpdb.util.Formatters;
import io.pivotal.gemfire.gpdb.util.Unsafe;
import io.pivotal.gemfire.gpdb.util.UnsupportedDataTypeException;

import java.io.IOException;
import java.io.Writer;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for producing each instance as row.
 */
public abstract class AbstractRowProducer<E, O> implements RowProducer {

    /**
     * Log4J logger instance.
     */
    protected final Logger log;
    protected final Type<?> type;
    protected final Field[] fields;
    protected final List<Field> idFields;
    /**
     * Running total across all produce calls, unlike the per-call count that produce returns.
     */
    protected final AtomicInteger rowCount = new AtomicInteger(0);

    /**
     * Operation Id that will be used to group server activity for performance measurement
     **/
    protected UUID operationId;

    private final CopyOnWriteArrayList<RowEventListener> listeners = new CopyOnWriteArrayList<RowEventListener>();
    private static final int STATS_UPDATE_FREQUENCY = 10000;

    /**
     * Leaves type, fields, idFields and operationId null. With null fields, produce writes only a
     * newline for each entry.
     */
    @Deprecated
    AbstractRowProducer(final Logger log) {
        this.log = log;
        this.type = null;
        this.fields = null;
        this.idFields = null;
    }

    protected AbstractRowProducer(final Logger log, final Type<?> type, final UUID operationId) {
        // Takes the column list and id fields from the type's resolved configuration.
        this(log, type, type.getResolvedFields().getFields(), type.getResolvedIdFields(), operationId);
    }

    protected AbstractRowProducer(final Logger log, final Type<?> type, final List<Field> fields, final List<Field> idFields, final UUID operationId) {
        this.log = log;
        this.type = type;
        // Copied into an array in list order, which is the column order of every written row.
        this.fields = fields.toArray(new Field[fields.size()]);
        this.idFields = idFields;
        this.operationId = operationId;
    }

    @Override
    public int produce(final Writer writer) throws IOException {
        E entry;
        long bytesProcessed = 0L, prevBytesProcessed = 0L;

        final GGCMonitor monitor = GGCMonitor.getInstance();

        // Needs a running Geode cache. The member name, together with the operation id and thread
        // id, keys the statistics.
        final Cache cache = CacheFactory.getAnyInstance();
        final String serverName = cache.getDistributedSystem().getDistributedMember().getName();
        final GGCStatisticsCompositeKey compositeKey = new GGCStatisticsCompositeKey(operationId, serverName, Thread.currentThread().getId());

        int row = 0;
        while (null != (entry = next())) {
            final O context = getObject(entry);
            final RowEvent event = new RowEvent();
            // The before-row event fires before filter. A skipped entry therefore gets a
            // before-row event but no after-row event and is not counted.
            fireBeforeRow(event);
            if (filter(entry, context)) {
                continue;
            }

            if (null != fields) {
                boolean first = true;
                for (final Field field : fields) {
                    // Delimiters go only between fields. For example, three fields give v1,
                    // delimiter, v2, delimiter, v3, then the newline.
                    if (first) {
                        first = false;
                    } else {
                        writeDelimiter(writer);
                    }

                    final Object value = getValue(entry, context, field);
                    writeValue(writer, value);
                }
            }

            writeNewline(writer);
            fireAfterRow(event);
            rowCount.incrementAndGet();
            row++;

            if (row % getStatsUpdateFrequency() == 0) {
                // Byte counts come from the writer, which must be a ProtocolWriter or the cast
                // throws ClassCastException. Its counter is cumulative, so the delta since the
                // last flush is reported.
                bytesProcessed = ((ProtocolWriter) writer).getBytesProcessed();
                monitor.updateStatistics(compositeKey, getStatsUpdateFrequency(), bytesProcessed - prevBytesProcessed);
                prevBytesProcessed = bytesProcessed;
            }
        }

        bytesProcessed = ((ProtocolWriter) writer).getBytesProcessed();
        // The final flush reports the remainder. For example, 25000 rows give 10000, 10000 and
        // then 5000 here.
        monitor.updateStatistics(compositeKey, row % getStatsUpdateFrequency(), bytesProcessed - prevBytesProcessed);

        return (row);
    }

    protected int getStatsUpdateFrequency() {
        return STATS_UPDATE_FREQUENCY;
    }

    /**
     * Convert the entry to a supported instance that stores the value.
     *
     * @param entry entry in the retrieved collection.
     * @return supported indexible operator.
     */
    protected abstract O getObject(E entry);

    /**
     * Deserialize and write supported data type.
     *
     * @param object object that has the value to be deserialized and written.
     * @param field   field location that is also the identifier.
     * @return serialized value.
     */
    protected abstract Object getValue(E entry, O object, Field field);

    /**
     * Decide whether the entry is skipped.
     *
     * @param entry
     * @return {@code true} to skip the entry.
     */
    protected boolean filter(E entry, O object) {
        // By default every entry is written.
        return (false);
    }

    /**
     * Get the next entry in the collection.
     *
     * @return next entry, or {@code null} if complete.
     */
    protected abstract E next();

    @Override
    public int getRowCount() {
        return (this.rowCount.get());
    }

    @Override
    public void close() {
        return;
    }

    protected void writeNewline(final Writer writer)
            throws IOException {
        writer.write('\n');
    }

    protected void writeNull(final Writer writer)
            throws IOException {
        writer.write(Escapes.ESCAPED_NULL);
    }

    protected void writeDelimiter(final Writer writer)
            throws IOException {
        writer.write(Escapes.CHAR_DELIMITER);
    }

    protected void writeValue(final Writer writer, final Object value) throws IOException {
        // A null of any type is written as the escaped null marker.
        if (null == value) {
            writeNull(writer);
            return;
        }

        if (value instanceof Date) {
            writeDate(writer, (Date) value);
        } else if (value instanceof Boolean) {
            writeBoolean(writer, (Boolean) value);
        } else if (value instanceof Number) {
            writeNumber(writer, (Number) value);
        } else if (value instanceof BitSet) {
            writeBitSet(writer, (BitSet) value);
        } else if (value instanceof String) {
            writeString(writer, value instanceof String ? (String) value : value.toString());
        } else {
            // Anything other than Date, Boolean, Number, BitSet or String is rejected.
            throw new UnsupportedDataTypeException(value.getClass().getSimpleName() + " is not supported");
        }
    }

    protected final void writeBitSet(final Writer writer, final BitSet bitSet) throws IOException {
        // length() is the highest set bit plus one. For example, bits {0,2} give "101", trailing
        // clear bits are not written, and an empty BitSet writes nothing.
        final int length = bitSet.length();
        final StringBuilder buffer = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            buffer.append(bitSet.get(i) ? '1' : '0');
        }

        writer.write(buffer.toString());
    }

    protected final void writeString(final Writer writer, final String value)
            throws IOException {
        if (null == value) {
            writeNull(writer);
            return;
        }

        // Scans the chars and writes runs without special characters in bulk, rather than one char
        // at a time.
        final char[] chars = Unsafe.getCharArray(value);
        int last = 0;

        // Only backslash, the delimiter, newline and carriage return are escaped. Other
        // characters, such as tab, pass through unchanged.
        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
                case '\\':
                    last = writeValueEscaped(writer, chars, last, i, Escapes.ESCAPED_BACKSLASH);
                    break;
                case Escapes.CHAR_DELIMITER:
                    last = writeValueEscaped(writer, chars, last, i, Escapes.ESCAPED_DELIMITER);
                    break;
                case '\n':
                    last = writeValueEscaped(writer, chars, last, i, Escapes.ESCAPED_NEWLINE);
                    break;
                case '\r':
                    last = writeValueEscaped(writer, chars, last, i, Escapes.ESCAPED_RETURN);
                    break;
                default:
                    break;
            }
        }

        // Writes the tail after the last escaped char. For "a\nb", "a" and the escaped newline are
        // written first, last becomes 2, and "b" is written here.
        if (last < chars.length) {
            writer.write(chars, last, chars.length - last);
        }
    }

    private final int writeValueEscaped(final Writer writer, final char[] chars, final int start, final int end, final char[] escaped)
            throws IOException {
        // Writes the run before the special char, then its escape. Returns the index just past the
        // special char so it is not written again.
        writer.write(chars, start, end - start);
        writer.write(escaped);
        return (end + 1);
    }

    protected void writeNumber(final Writer writer, final Number value) throws IOException {
        // Relies on each Number's own toString. BigDecimal, for example, may use exponent
        // notation.
        writer.write(value.toString());
    }

    protected void writeDate(final Writer writer, final Date value) throws IOException {
        if (null == value) {
            writeNull(writer);
            return;
        }
        writer.write(Formatters.toString(value));
    }

    protected void writeBoolean(final Writer writer, final Boolean value) throws IOException {
        if (null == value) {
            writeNull(writer);
            return;
        }
        // Writes 't' or 'f', matching the leading-'t' test in the consumer's toBoolean.
        writer.write(value.booleanValue() ? 't' : 'f');
    }

    @Override
    public final void addListener(final RowEventListener listener) {
        if (null != listener) {
            listeners.add(listener);
        }
    }

    protected final void fireBeforeRow(final RowEvent event) {
        // Iterates over a snapshot, so listeners added during dispatch take effect from the next
        // event.
        for (final RowEventListener listener : listeners) {
            listener.onBeforeRow(event);
        }
    }

    protected final void fireAfterRow(final RowEvent event) {
        for (final RowEventListener listener : listeners) {
            listener.onAfterRow(event);
        }
    }
}
