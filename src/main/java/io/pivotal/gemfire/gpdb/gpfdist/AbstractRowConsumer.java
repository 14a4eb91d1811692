package io.pivotal.gemfire.gpdb.gpfdist;

import io.pivotal.gemfire.gpdb.config.Field;
import io.pivotal.gemfire.gpdb.monitor.GGCMonitor;
import io.pivotal.gemfire.gpdb.monitor.GGCStatisticsCompositeKey;
import io.pivotal.gemfire.gpdb.util.BitParser;
import io.pivotal.gemfire.gpdb.util.CharBufferUtil;
import io.pivotal.gemfire.gpdb.util.Formatters;
import io.pivotal.gemfire.gpdb.util.optimized.BigDecimalParser;
import io.pivotal.gemfire.gpdb.util.optimized.DoubleParser;
import io.pivotal.gemfire.gpdb.util.optimized.FloatParser;
import io.pivotal.gemfire.gpdb.util.optimized.IntegerParser;
import io.pivotal.gemfire.gpdb.util.optimized.LongParser;
import io.pivotal.gemfire.gpdb.util.optimized.ShortParser;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.CharBuffer;
import java.text.ParseException;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.logging.log4j.Logger;

/**
 * Sub-class' sole responsibility is to implement {@link #consumeInstance(Object, int)}. Use the conversion methods such as
 * {@link #toString(CharBuffer)} to convert the incoming fields.
 *
 */
public abstract class AbstractRowConsumer<V> implements RowConsumer {

    private static final int HEX_RADIX = 16;
    /**
     * A field whose decoded content is exactly these four characters (NUL followed by "all") ends
     * input the same way as EOF: consume returns the row count without consuming the current row.
     */
    private static final CharBuffer OLD_END_OF_STREAM = CharBuffer.wrap(new char[]{0, 'a', 'l', 'l'});
    /**
     * Number of rows between statistics flushes. Subclasses can change it by overriding
     * getStatsUpdateFrequency.
     */
    private static final int STATS_UPDATE_FREQUENCY = 10000;

    /**
     * Log4J logger instance.
     */
    protected final Logger log;

    /**
     * Operation Id that will be used to group server activity for performance measurement
     **/
    protected UUID operationId;

    /**
     * Log levels are captured once at construction so the per-character loop avoids logger calls.
     * A later level change is not seen by this instance.
     */
    protected final boolean debugEnabled;
    protected final boolean traceEnabled;

    /**
     * All fields within the incoming stream.
     */
    private final List<Field> fields;
    /**
     * Copy-on-write lets listeners be added while rows are being dispatched. Each dispatch
     * iterates over a snapshot.
     */
    private final CopyOnWriteArrayList<RowEventListener> listeners = new CopyOnWriteArrayList<RowEventListener>();

    public AbstractRowConsumer(final Logger log, final List<Field> fields, final UUID operationId) {
        this.log = log;
        this.debugEnabled = log.isDebugEnabled();
        this.traceEnabled = log.isTraceEnabled();
        this.fields = fields;
        this.operationId = operationId;
    }

    /**
     * Consume a new instance.
     *
     * @param instance
     */
    protected abstract void consumeInstance(V instance, int bytesProcessed);

    /**
     * Callback to indicate consumption is ending.
     */
    protected void finalizeInstanceConsumption() {
    }

    /**
     * Called once per field, in the order of fields, with the buffer flipped so it runs from
     * position 0 to the end of the decoded text. The same buffer is cleared and reused for the
     * next field, so implementations must copy whatever they keep.
     */
    protected abstract void setValue(V instance, Field field, CharBuffer value);

    /**
     * Create new instance for population.
     *
     * @return new instance.
     */
    protected abstract V createInstance();

    @Override
    public final int consume(final Reader in) throws IOException {

        // charsRead totals the characters of consumed rows, and prevCharsRead holds that total at
        // the last flush. Their difference is what each flush reports.
        long charsRead = 0L, prevCharsRead = 0L;

        final GGCMonitor monitor = GGCMonitor.getInstance();

        // Needs a running Geode cache. The member name, together with the operation id and the
        // current thread id, keys the statistics.
        final Cache cache = CacheFactory.getAnyInstance();
        final String serverName = cache.getDistributedSystem().getDistributedMember().getName();
        final GGCStatisticsCompositeKey compositeKey = new GGCStatisticsCompositeKey(operationId, serverName, Thread.currentThread().getId());

        // One buffer is reused across all fields and rows. It starts at 1024 chars and is replaced
        // by a doubled copy when it fills up.
        CharBuffer value = allocateCharBuffer(1024);
        int c, row = 0, pos = 0;
        boolean eol, bol;

        // Each iteration parses one row. The loop ends only by returning, at clean EOF or the old
        // end marker, or by an exception.
        for (; ; ) {
            final V instance = createInstance();
            eol = false;
            // bol stays true until any character of this row is read. EOF with bol still true
            // therefore means input ended cleanly between rows.
            bol = true;
            if (null != fields) {
                for (final Field field : fields) {
                    if (traceEnabled) {
                        log.trace("Parsing field '{}' value.", field);
                    }

                    value.clear();

                    // The previous field ended on a newline before every configured field was
                    // filled, so the row has too few fields.
                    if (eol) {
                        throw new RuntimeException("Missing fields at end of row.");
                    }

                    // Reads up to the delimiter or newline, neither of which is stored. EOF also
                    // ends the field.
                    while (-1 != (c = in.read())) {
                        // pos counts every character read for the row, including delimiters, the
                        // newline and escape backslashes.
                        pos++;

                        final char ch = (char) c;

                        bol = false;

                        if (Escapes.CHAR_DELIMITER == ch) {
                            break;
                        }

                        if ('\n' == ch) {
                            eol = true;
                            break;
                        }

                        if ('\\' == ch) {
                            // Reserves two slots because a \U escape can decode to a surrogate
                            // pair.
                            value = ensureCapacity(value, 2);
                            // Adds the characters consumed after the backslash. For example, \x41
                            // adds 3, which with the pos++ above gives 4.
                            pos += decodeEscaped(in, value);
                        } else {
                            value = ensureCapacity(value, 1);
                            value.put(ch);
                        }
                    }

                    // EOF before any character of this row: the end of input.
                    if ((-1 == c) && bol) {
                        if (debugEnabled) {
                            log.trace("EOF at line {} pos {}", row, pos);
                        }
                    } else {
                        // If EOF comes mid-row, bol is already false. The partial field and any
                        // remaining fields (empty) are still set and the row is consumed, and the
                        // next row then hits the clean-EOF case.
                        value.flip();
                        if (0 != OLD_END_OF_STREAM.compareTo(value)) {
                            if (traceEnabled) {
                                log.trace("Parsed field '{}' value '{}' raw '{}'.", field, value, CharBufferUtil.toHexString(value));
                            }
                            try {
                                setValue(instance, field, value);
                            } catch (Exception e) {
                                log.error("Exception while writing value. instance='{}', field='{}', value='{}', raw='{}'", instance, field, value, CharBufferUtil.toHexString(value), e);
                                // Any setValue failure surfaces as an IOException that carries the
                                // value text and keeps the original as its cause.
                                throw new IOException(String.format("Failed to parse value %1$s.", value), e);
                            }
                            // Moves on to the next field. The code below is reached only at end of
                            // input.
                            continue;
                        } else if (debugEnabled) {
                            log.trace("Old EOF at line {} pos {}", row, pos);
                        }
                    }

                    // The final report carries the rows since the last flush. For example, 25000
                    // rows give two 10000-row flushes in the loop and 5000 here.
                    finalizeInstanceConsumption();
                    monitor.updateStatistics(compositeKey, row % getStatsUpdateFrequency(), charsRead - prevCharsRead);
                    return (row);
                }
            }

            // Every field has been set by now. The listener events bracket the handoff to the
            // subclass.
            final RowEvent rowEvent = new RowEvent();
            fireBeforeRow(rowEvent);
            // pos is passed as the number of characters this row occupied in the stream.
            consumeInstance(instance, pos);
            fireAfterRow(rowEvent);
            row++;
            charsRead += pos;
            pos = 0;

            // Flushes once every getStatsUpdateFrequency rows, reporting that row count and the
            // characters read since the previous flush.
            if (row % getStatsUpdateFrequency() == 0) {
                monitor.updateStatistics(compositeKey, getStatsUpdateFrequency(), charsRead - prevCharsRead);
                prevCharsRead = charsRead;
            }
        }
    }

    protected int getStatsUpdateFrequency() {
        return STATS_UPDATE_FREQUENCY;
    }

    /**
     * Decode escaped character. It's assumed that the escape prefix has been consumed already.
     *
     * @param in
     * @param value
     * @return
     * @throws IOException
     */
    private int decodeEscaped(final Reader in, final CharBuffer value) throws IOException {
        final char c = (char) in.read();
        // len counts the escape letter itself. Hex escapes add their digit count.
        int len = 1;
        switch (c) {
            case 'b': // Backspace (ascii 8)
                value.put('\b');
                break;
            case 'f':    // Form feed (ascii 12)
                value.put('\f');
                break;
            case 'n':    // Newline (ascii 10)
                value.put('\n');
                break;
            case 'r':    // Carriage return (ascii 13)
                value.put('\r');
                break;
            case 't':    // Horizontal tab (ascii 9)
                value.put('\t');
                break;
            case 'v':    // Vertical tab (ascii 11)
                value.put(Escapes.CHAR_VERTICAL_TAB);
                break;
            case 'u':
                len += decodeHex(in, value, 4);
                break;
            case 'U':
                len += decodeHex(in, value, 8);
                break;
            case 'x':
                len += decodeHex(in, value, 2);
                break;
            case Escapes.CHAR_DELIMITER:
                value.put(Escapes.CHAR_DELIMITER);
                break;
            case '\\':
                value.put('\\');
                break;
            // \N is accepted only as the first character of a field, where it writes the null
            // marker that isNull recognises. After other characters it throws.
            case 'N':
                if (0 == value.position()) {
                    value.put(Escapes.CHAR_NULL);
                } else {
                    throw new RuntimeException("Embedded NULL");
                }
                break;
            default:
                throw new RuntimeException("Invalid escape: " + c);
        }

        return (len);
    }

    /**
     * One doubling always suffices because callers ask for at most 2 chars and capacity never
     * drops below 1024. The chars written so far are copied and the new position follows them. The
     * caller must use the returned buffer.
     */
    private final CharBuffer ensureCapacity(CharBuffer buffer, final int size) {
        if (buffer.remaining() < size) {
            final CharBuffer newBuffer = allocateCharBuffer(buffer.capacity() * 2);
            buffer = newBuffer.append(buffer.flip());
        }
        return (buffer);
    }

    protected final CharBuffer allocateCharBuffer(final int size) {
        if (debugEnabled) {
            log.debug("Allocating buffer with size {}.", size);
        }
        return (CharBuffer.allocate(size));
    }

    /**
     * Reads exactly len hex digits, most significant first. For example, "4a" gives 4*16+10 = 74.
     * A non-hex char or EOF (digit of -1 is -1) throws NumberFormatException. Character.toChars
     * yields one or two chars and rejects invalid code points with IllegalArgumentException.
     */
    private int decodeHex(final Reader in, final CharBuffer buffer, final int len) throws IOException {
        int result = 0;
        for (int i = len; i > 0; i--) {
            final int c = in.read();
            final int value = Character.digit(c, HEX_RADIX);
            if (value < 0) {
                throw new NumberFormatException();
            }
            result = (result * HEX_RADIX) + value;
        }
        buffer.put(Character.toChars(result));
        return (len);
    }

    /**
     * Returns null for a field that held only the \N marker. Otherwise returns the text from
     * position to limit.
     */
    protected String toString(final CharBuffer value) {
        if (isNull(value)) {
            return (null);
        }
        return (value.toString());
    }

    protected short toShort(final CharBuffer value) {
        // Parses in base 10, starting at the buffer's current position.
        return (ShortParser.parseShort(value, value.position(), value.length(), 10));
    }

    protected long toLong(final CharBuffer value) {
        return (LongParser.parseLong(value, value.position(), value.length(), 10));
    }

    protected int toInt(final CharBuffer value) {
        return (IntegerParser.parseInt(value, value.position(), value.length(), 10));
    }

    protected float toFloat(final CharBuffer value) {
        return (FloatParser.parseFloat(value, value.position(), value.length()));
    }

    protected double toDouble(final CharBuffer value) {
        return (DoubleParser.parseDouble(value, value.position(), value.length()));
    }

    protected BitSet toBitSet(final CharBuffer value) {
        return (BitParser.parseBit(value));
    }

    protected BigInteger toBigInteger(final CharBuffer value) {
        return (new BigInteger(toString(value)));
    }

    protected BigDecimal toBigDecimal(final CharBuffer value) {
        return (BigDecimalParser.parseBigDecimal(value, value.position(), value.length()));
    }


    protected Date toDate(final CharBuffer value) {
        try {
            // The date format is whatever Formatters.toDate accepts. A ParseException is rethrown
            // unchecked.
            return (Formatters.toDate(value.toString()));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    protected Boolean toBoolean(final CharBuffer value) {
        // get() advances the position. Only a leading 't' yields true, and any other first char
        // yields false. An empty buffer throws BufferUnderflowException.
        if (value.get() == 't') {
            return (true);
        } else {
            return (false);
        }
    }

    protected boolean isNull(final CharBuffer value) {
        // CharBuffer length() counts the remaining chars, so this relies on the position being at
        // the start, as flip leaves it.
        return ((1 == value.length()) && (Escapes.CHAR_NULL == value.charAt(0)));
    }

    @Override
    public void close() {
    }

    @Override
    public final void addListener(final RowEventListener listener) {
        // Null listeners are ignored.
        if (null != listener) {
            listeners.add(listener);
        }
    }

    protected final void fireBeforeRow(final RowEvent event) {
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
