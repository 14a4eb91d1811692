package io.pivotal.gemfire.gpdb.util.optimized;

/**
 * Parses a float from a part of a CharSequence.
 */
public final class FloatParser {

  private FloatParser() {}

  /**
   * @throws NumberFormatException on empty or bad input.
   */
  public static float parseFloat(CharSequence s, int begin, int end) {
    return Float.parseFloat(s.subSequence(begin, end).toString());
  }
}
