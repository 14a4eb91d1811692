/*
 * Exposes one public string constant, TARGET, whose value is "GPDB".
 */
package io.pivotal.gemfire.gpdb.security;

public class GpdbPermission {

  public static final String TARGET = "GPDB";

}
