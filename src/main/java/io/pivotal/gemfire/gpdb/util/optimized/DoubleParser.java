package io.pivotal.gemfire.gpdb.util.optimized;

/**
 * Parses a double from a part of a CharSequence.
 */
public final class DoubleParser {

  private DoubleParser() {}

  /**
   * @throws NumberFormatException on empty or bad input.
   */
  public static double parseDouble(CharSequence s, int begin, int end) {
    return Double.parseDouble(s.subSequence(begin, end).toString());
  }
}
