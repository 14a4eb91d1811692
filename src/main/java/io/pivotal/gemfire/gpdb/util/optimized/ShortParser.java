package io.pivotal.gemfire.gpdb.util.optimized;

/**
 * Parses a short from a part of a CharSequence without copying it to a String.
 */
public final class ShortParser {

  private ShortParser() {}

  /**
   * @throws NumberFormatException on empty input, a bad digit or a value out of the short range.
   */
  public static short parseShort(CharSequence s, int begin, int end, int radix) {
    int value = IntegerParser.parseInt(s, begin, end, radix);
    if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
      throw new NumberFormatException("Value out of range: " + s.subSequence(begin, end));
    }
    return (short) value;
  }
}
