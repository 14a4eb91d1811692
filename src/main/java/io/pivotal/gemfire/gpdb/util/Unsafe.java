package io.pivotal.gemfire.gpdb.util;

/**
 * Access to the characters of a String for writers that only read them.
 */
public final class Unsafe {

  private Unsafe() {}

  /**
   * The characters of the string. Callers read the array and must not change it.
   */
  public static char[] getCharArray(String value) {
    return value.toCharArray();
  }
}
