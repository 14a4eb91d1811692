/*
 * Renders a CharBuffer's remaining chars as space-separated groups of four lowercase hex digits,
 * using absolute get(i) so the buffer's position does not move.
 */
package io.pivotal.gemfire.gpdb.util;

import java.nio.CharBuffer;

public final class CharBufferUtil {

  private static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

  public static String toHexString(CharBuffer buffer) {
    int length = buffer.length();
    if (length == 0) {
      return "";
    }
    // Each char takes four hex digits plus a separating space, minus the trailing space. For
    // example, two chars give 2*5-1 = 9, as in "0041 0042".
    int outLength = length * 5 - 1;
    char[] out = new char[outLength];
    // length() counts the remaining chars, so the absolute end is position + length
    int end = buffer.position() + length;
    for (int i = buffer.position(), j = 0; i < end; i++) {
      char c = buffer.get(i);
      out[j++] = HEX_DIGITS[(c & 0xF000) >>> 12];
      out[j++] = HEX_DIGITS[(c & 0x0F00) >>> 8];
      out[j++] = HEX_DIGITS[(c & 0x00F0) >>> 4];
      out[j++] = HEX_DIGITS[(c & 0x000F)];
      if (j < outLength) {
        out[j++] = ' ';
      }
    }
    return new String(out);
  }
}
