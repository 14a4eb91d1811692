package io.pivotal.gemfire.gpdb.util.optimized;

/**
 * Parses a long from a part of a CharSequence without copying it to a String.
 */
public final class LongParser {

  private LongParser() {}

  /**
   * @throws NumberFormatException on empty input, a bad digit or overflow.
   */
  public static long parseLong(CharSequence s, int begin, int end, int radix) {
    return Long.parseLong(s, begin, end, radix);
  }
}
