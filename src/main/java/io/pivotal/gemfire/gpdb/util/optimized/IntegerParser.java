package io.pivotal.gemfire.gpdb.util.optimized;

/**
 * Parses an int from a part of a CharSequence without copying it to a String.
 */
public final class IntegerParser {

  private IntegerParser() {}

  /**
   * @throws NumberFormatException on empty input, a bad digit or overflow.
   */
  public static int parseInt(CharSequence s, int begin, int end, int radix) {
    return Integer.parseInt(s, begin, end, radix);
  }
}
