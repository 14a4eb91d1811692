/*
 * Converts between java.util.Date and date-time strings using Joda-Time. toString always prints
 * the default pattern, which is date, time with milliseconds and a colon-separated offset. toDate
 * instead tries the whole parser list, which accepts full timestamps, six-digit fractions, bare
 * times with or without offsets, and plain dates.
 */
package io.pivotal.gemfire.gpdb.util;

import java.text.ParseException;
import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

public final class Formatters {
  private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd' 'HH:mm:ss.SSSZZ";
  public static final DateTimeParser[] parsers = { DateTimeFormat.forPattern(DEFAULT_DATE_FORMAT).getParser(), DateTimeFormat.forPattern("yyyy-MM-dd' 'HH:mm:ss.SSS").getParser(),
      DateTimeFormat.forPattern("yyyy-MM-dd' 'HH:mm:ss.SSSSSS").getParser(), DateTimeFormat.forPattern("yyyy-MM-dd' 'HH:mm:ss.SSSSSSZZ").getParser(),
      DateTimeFormat.forPattern("yyyy-MM-dd' 'HH:mm:ss.SSS ZZZ").getParser(),
      DateTimeFormat.forPattern("yyyy-MM-dd' 'HH:mm:ss.SSSZZZ").getParser(), DateTimeFormat.forPattern("yyyy-MM-dd' 'HH:mm:ss.SSS ZZ").getParser(),
      DateTimeFormat.forPattern("yyyy-MM-dd' 'HH:mm:ss.SSSzzz").getParser(), DateTimeFormat.forPattern("yyyy-MM-dd' 'HH:mm:ss").getParser(),
      DateTimeFormat.forPattern("yyyy-MM-dd' 'HH:mm:ss ZZZ").getParser(), DateTimeFormat.forPattern("yyyy-MM-dd' 'HH:mm:ssZZZ").getParser(),
      DateTimeFormat.forPattern("yyyy-MM-dd' 'HH:mm:ss ZZ").getParser(), DateTimeFormat.forPattern("yyyy-MM-dd' 'HH:mm:ssZZ").getParser(), DateTimeFormat.forPattern("HH:mm:ss").getParser(),
      DateTimeFormat.forPattern("HH:mm:ss ZZZ").getParser(), DateTimeFormat.forPattern("HH:mm:ssZZZ").getParser(), DateTimeFormat.forPattern("HH:mm:ss ZZ").getParser(),
      DateTimeFormat.forPattern("HH:mm:ssZZ").getParser(),
      DateTimeFormat.forPattern("HHH:mm:ss.SSSSSS").getParser(), DateTimeFormat.forPattern("HHH:mm:ss.SSSSSSZZ").getParser(), DateTimeFormat.forPattern("yyyy-MM-dd").getParser(), };

  /**
   * A null printer makes this formatter parse-only, and the combined parser chooses among the
   * listed patterns. Input that matches none of them makes parseDateTime throw
   * IllegalArgumentException.
   */
  private static DateTimeFormatter formatter = new DateTimeFormatterBuilder().append(null, parsers).toFormatter().withOffsetParsed();

  public static final String toString(Date date) {
    // Builds a new formatter on each call; with no zone set, it prints in the JVM default time
    // zone.
    return DateTimeFormat.forPattern(DEFAULT_DATE_FORMAT).print(date.getTime());
  }

  public static final Date toDate(String source) throws ParseException {
    // withOffsetParsed keeps the text's offset in the parsed DateTime, but the returned Date holds
    // only the instant.
    return formatter.parseDateTime(source).toDate();
  }

  private Formatters() {
    // Objects should not be created
  }
}
