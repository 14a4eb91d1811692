/*
 * String names for the gpdb cache XML: the namespace URI and prefix, the gpfdist element and its
 * attribute names, and the nested ssl element with its key-store and trust-store attribute names.
 */
package io.pivotal.gemfire.gpdb.config.xml;

public class GpfdistXmlConstants {

	public static final String NAMESPACE = "http://schema.pivotal.io/gemfire/gpdb";
	public static final String PORT = "port";
	/**
	 * Prefix paired with NAMESPACE in the generator's prefix mapping.
	 */
	public static final String PREFIX = "gpdb";
	public static final String GPFDIST = "gpfdist";
	public static final String ADDRESS = "address";
	public static final String HOSTNAME = "hostname";
	public static final String IDLE_TIMEOUT = "idle-timeout";
	public static final String SSL = "ssl";
	public static final String KEY_STORE = "key-store";
	public static final String KEY_STORE_TYPE = "key-store-type";
	public static final String KEY_STORE_PASSWORD = "key-store-password";
	public static final String TRUST_STORE_PASSWORD = "trust-store-password";
	public static final String TRUST_STORE_TYPE = "trust-store-type";
	public static final String TRUST_STORE = "trust-store";

}
