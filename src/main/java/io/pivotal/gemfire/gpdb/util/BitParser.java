/*
 * Consumes a CharBuffer's remaining chars into a BitSet, setting bit i only where char i is '1'.
 */
package io.pivotal.gemfire.gpdb.util;

import java.nio.CharBuffer;
import java.util.BitSet;

public final class BitParser {

  private BitParser() {}

  public static BitSet parseBit(CharBuffer charBuffer) {
    int length = charBuffer.length();
    BitSet bs = new BitSet(length);
    for (int i = 0; i < length; i++) {
      char c = charBuffer.get();
      if ('1' == c) {
        bs.set(i);
      }
    }
    return bs;
  }
}
