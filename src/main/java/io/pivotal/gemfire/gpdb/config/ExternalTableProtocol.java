/*
 * Lists the external table protocols; the curl constant is marked deprecated.
 */
package io.pivotal.gemfire.gpdb.config;

public enum ExternalTableProtocol {
    gpfdist,
    @Deprecated
    curl
}
