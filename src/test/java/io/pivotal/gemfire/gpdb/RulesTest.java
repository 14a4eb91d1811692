/*
 * Unit tests, with no cluster, of the rules that import and the mapping checks depend on: the
 * ranged number parsers, the gpfdist protocol 0 reader and protocol 1 writer, and the
 * compatibility check between two members' mapping profiles.
 */
package io.pivotal.gemfire.gpdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.pivotal.gemfire.gpdb.config.Field;
import io.pivotal.gemfire.gpdb.config.Fields;
import io.pivotal.gemfire.gpdb.config.GpdbStoreCreationProfile;
import io.pivotal.gemfire.gpdb.gpfdist.Protocol0Reader;
import io.pivotal.gemfire.gpdb.gpfdist.Protocol1Writer;
import io.pivotal.gemfire.gpdb.util.optimized.BigDecimalParser;
import io.pivotal.gemfire.gpdb.util.optimized.DoubleParser;
import io.pivotal.gemfire.gpdb.util.optimized.IntegerParser;
import io.pivotal.gemfire.gpdb.util.optimized.LongParser;
import io.pivotal.gemfire.gpdb.util.optimized.ShortParser;
import io.pivotal.gemfire.gpdb.util.sql.GpdbDataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Rules that import and the mapping checks rest on, below the jobs that use them.
 */
public class RulesTest {

  @Test
  public void parsersReadTheGivenPartAndRefuseBadOrEmptyInput() {
    // Ranges are [start, end) with radix 10 where given. (1,4) is "-12", (5,10) is "40000",
    // (11,14) is "9e3" and (15,19) is "1.50".
    String s = "x-12|40000|9e3|1.50";
    assertEquals(-12, IntegerParser.parseInt(s, 1, 4, 10));
    assertEquals(40000L, LongParser.parseLong(s, 5, 10, 10));
    assertEquals(9000d, DoubleParser.parseDouble(s, 11, 14), 0d);
    assertEquals(new BigDecimal("1.50"), BigDecimalParser.parseBigDecimal(s, 15, 19));
    // Each range is bad for a different reason: 40000 exceeds the short maximum 32767, (0,4)
    // starts with 'x', (4,4) is empty, and (10,14) starts with the '|' separator.
    Runnable[] bad = {
        () -> ShortParser.parseShort(s, 5, 10, 10), // out of the short range
        () -> IntegerParser.parseInt(s, 0, 4, 10),
        () -> LongParser.parseLong(s, 4, 4, 10),
        () -> DoubleParser.parseDouble(s, 4, 4),
        () -> BigDecimalParser.parseBigDecimal(s, 10, 14)};
    // fail() raises an AssertionError, which this catch does not swallow.
    for (Runnable parse : bad) {
      try {
        parse.run();
        fail();
      } catch (NumberFormatException expected) {
      }
    }
  }

  @Test
  public void protocol0ReaderDecodesTheTextAndCountsRawBytes() throws Exception {
    // é takes 2 bytes, € 3 and the newline 1: six bytes decoding to three chars.
    byte[] body = "\u00e9\u20ac\n".getBytes(StandardCharsets.UTF_8);
    Protocol0Reader reader = new Protocol0Reader(new ByteArrayInputStream(body), StandardCharsets.UTF_8);
    char[] chars = new char[8];
    assertEquals(3, reader.read(chars, 0, 8));
    assertEquals("\u00e9\u20ac\n", new String(chars, 0, 3));
    // After the body is used up, read returns -1.
    assertEquals(-1, reader.read(chars, 0, 8));
    // The count is of raw bytes (6), not characters (3).
    assertEquals(body.length, reader.getBytesRead());
  }

  /** A flush with nothing buffered sends nothing; a character UTF-8 cannot hold is replaced. */
  @Test(timeout = 10_000)
  public void protocol1WriterFramesThePayloadAndEndsWithOneEmptyFrame() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Protocol1Writer writer = new Protocol1Writer(out, StandardCharsets.UTF_8);
    // Flushing with nothing buffered adds no frame, so the expected bytes start with the data
    // frame.
    writer.flush();
    writer.write("a\uD800b");
    writer.flush();
    writer.close();
    // Each frame is 'D', a four-byte big-endian length, then the payload. "a?b" is 3 bytes, with
    // the lone surrogate replaced by '?', and close adds a frame of length 0. That makes 13 bytes
    // in all.
    byte[] frames = {'D', 0, 0, 0, 3, 'a', '?', 'b', 'D', 0, 0, 0, 0};
    assertEquals(Arrays.toString(frames), Arrays.toString(out.toByteArray()));
    assertEquals(frames.length, writer.getBytesWritten());
  }

  @Test
  public void membersMustMapARegionToTheSameTableIdsAndFields() {
    GpdbStoreCreationProfile mapped = profile("t", "id", new Field("id", "id", GpdbDataType.int4, null));
    // null means the two profiles are compatible.
    assertNull(mapped.checkCompatibility("R", profile("t", "id", new Field("id", "id", GpdbDataType.int4, null))));
    // A different table is reported with the already-mapped schema and table. A profile given no
    // fields has null Fields.
    assertTrue(mapped.checkCompatibility("R", profile("u", "id")).startsWith("Region R is already mapped to public.u"));
    assertTrue(mapped.checkCompatibility("R", profile("t", "code")).contains("different key"));
    // Same field name but int8 instead of int4 counts as different fields.
    assertTrue(mapped.checkCompatibility("R", profile("t", "id", new Field("id", "id", GpdbDataType.int8, null)))
        .contains("different fields"));
  }

  private static GpdbStoreCreationProfile profile(String table, String id, Field... fields) {
    // The schema is always "public" and the id is a one-element set. With no fields, null is
    // passed, not an empty Fields.
    return new GpdbStoreCreationProfile("public", table, new HashSet<>(Arrays.asList(id)),
        fields.length == 0 ? null : new Fields(new ArrayList<>(Arrays.asList(fields))));
  }
}
