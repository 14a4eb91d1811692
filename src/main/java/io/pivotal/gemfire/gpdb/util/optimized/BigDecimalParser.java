package io.pivotal.gemfire.gpdb.util.optimized;

import java.math.BigDecimal;

/**
 * Parses a BigDecimal from a part of a CharSequence.
 */
public final class BigDecimalParser {

  private BigDecimalParser() {}

  /**
   * @throws NumberFormatException on empty or bad input.
   */
  public static BigDecimal parseBigDecimal(CharSequence s, int begin, int end) {
    char[] chars = new char[end - begin];
    for (int i = begin; i < end; i++) {
      chars[i - begin] = s.charAt(i);
    }
    return new BigDecimal(chars);
  }
}
