/*
 * Holds the gfsh command names, option help texts and message templates for the GPDB commands,
 * plus two helpers that fill templates through MessageFormat. The name and help constants are
 * compile-time String constants, so they can be used inside annotations such as @CliCommand and
 * @CliAvailabilityIndicator, as the destroy and export commands do with DESTROY_GPDB_MAPPING and
 * EXPORT_GPDB. The templates are meant for the format methods, which replace their {0}
 * placeholder.
 */
package io.pivotal.gemfire.gpdb.cli;

import java.text.MessageFormat;

public class GGCCliStrings {

	/**
	 * Each command-name value is the word sequence gfsh matches on the command line, so changing
	 * one renames the command and its availability indicator together.
	 */
	public static final String CONFIGURE_GPFDIST_PROTOCOL = "configure gpfdist-protocol";
	public static final String HELP_CONFIGURE_GPFDIST_PROTOCOL = "Configure gpfdist protocol for the cluster.";
	public static final String HELP_CONFIGURE_GPFDIST_PROTOCOL_PORT = "Port number or range of port-numbers (for example 10000:11000) gpfdist should listen on.";
	public static final String HELP_CONFIGURE_GPFDIST_PROTOCOL_IDLE_TIMEOUT = "The time in milliseconds before gpfdist times out to idle.";
	public static final String HELP_CONFIGURE_GPFDIST_PROTOCOL_SSL = "Enable ssl for transfers.";
	public static final String HELP_CONFIGURE_GPFDIST_PROTOCOL_RESET = "Resets the server to defaults when defined.";

	public static final String DESCRIBE_GPFDIST_PROTOCOL = "describe gpfdist-protocol";
	public static final String HELP_DESCRIBE_GPFDIST_PROTOCOL = "Describe gpfdist protocol configuration details.";
	public static final String HELP_DESCRIBE_GPFDIST_PROTOCOL_SERVER_NAME = "The server for which to describe the gpfdist protocol configuration.";

	public static final String CREATE_GPDB_MAPPING = "create gpdb-mapping";
	public static final String HELP_CREATE_GPDB_MAPPING = "Create an explicit mapping between the fields of a GemFire region and the columns of a GPDB table.";
	public static final String HELP_CREATE_GPDB_MAPPING_REGION = "Path of the region to be associated with GPDB table.";
	public static final String HELP_CREATE_GPDB_MAPPING_DATA_SOURCE = "Name for JNDI data source for GPDB JDBC connection.";
	public static final String HELP_CREATE_GPDB_MAPPING_PDX = "Name for GemFire PDX to parse the PDX fields.";
	public static final String HELP_CREATE_GPDB_MAPPING_TABLE = "Name of Greenplum table to be associated with GemFire region. The schema can be prefixed.";
	public static final String HELP_CREATE_GPDB_MAPPING_ID = "Comma separated list of PDX field(s) to use as key(s) in the identification of a GemFire entry.";

	public static final String DESCRIBE_GPDB_MAPPING = "describe gpdb-mapping";
	public static final String HELP_DESCRIBE_GPDB_MAPPING = "List the configurations of the GPDB mapping for the given region.";
	public static final String HELP_DESCRIBE_GPDB_MAPPING_REGION = "The region to describe the mapping from.";

	public static final String DESTROY_GPDB_MAPPING = "destroy gpdb-mapping";
	public static final String HELP_DESTROY_GPDB_MAPPING = "Destroy the GPDB table mapping for this region";
	public static final String HELP_DESTROY_GPDB_MAPPING_REGION = "Name/path of the region whose GPDB mapping is to be destroyed.";

	public static final String LIST_GPDB_MAPPING = "list gpdb-mapping";
	public static final String HELP_LIST_GPDB_MAPPING = "List the mappings of PDX Names to GPDB Tables for all regions.";

	public static final String LIST_GPDB_OPERATIONS = "list gpdb operations";
	public static final String HELP_LIST_GPDB_OPERATIONS = "Lists all running gpdb operations.";

	public static final String EXPORT_GPDB = "export gpdb";
	public static final String HELP_EXPORT_GPDB = "Export data from GemFire region to Greenplum table. The mapping between the table and regions should first be defined using the create gpdb-mapping command.";
	public static final String HELP_EXPORT_GPDB_REGION = "The region to export.";
	public static final String HELP_EXPORT_GPDB_REMOVE_ALL = "At the end of the export operation, should GemFire entries that were present at the beginning of the operation be removed?";
	public static final String HELP_EXPORT_GPDB_TYPE = "The type of export: <INSERT_ALL|INSERT_MISSING|UPDATE|UPSERT>.";

	public static final String IMPORT_GPDB = "import gpdb";
	public static final String HELP_IMPORT_GPDB = "Import data into GemFire region from Greenplum table. The mapping between the table and regions should first be defined using the create gpdb-mapping command.";
	public static final String HELP_IMPORT_GPDB_REGION = "The region to import.";

	/**
	 * MessageFormat templates: {0} is replaced by the first argument, e.g.
	 * format(REGION_NOT_FOUND, "orders") gives Region "orders" not found; a single quote would act
	 * as an escape in these templates, which is why the quoting here uses double quotes.
	 */
	public static final String CREATE_MAPPING_DUPLICATE = "Warning: Replacing existing mapping for region \"{0}\".";
	public static final String REGION_NOT_FOUND = "Region \"{0}\" not found.";
	public static final String DATASOURCE_NOT_VALID = "Data source \"{0}\" was not valid, see log for more info.";

	/**
	 * A plain property key, not a template, so it is not passed through format.
	 */
	public static final String GPFDIST_HOSTNAME_PROPERTY = "gpfdist-hostname";

	/**
	 * Convenience method to return a formatted error string based on a {@link MessageFormat} template and one object to
	 * be formatted. See {@link #format(String, Object[])}.
	 */
	public static String format(String format, Object argument) {
		// The explicit Object[] makes the Object... overload the more specific match, so this does
		// not call itself, and the one argument, even if it is itself an array, fills {0}.
		return format(format, new Object[]{argument});
	}

	/**
	 * Convenience method to return a formatted error string based on a {@link MessageFormat} template. See
	 * {@link MessageFormat#format(String, Object[])}.
	 **/
	public static String format(String format, Object... arguments) {
		// MessageFormat formats numbers with the default locale, so an argument of 10000 may
		// appear as "10,000"; a missing argument leaves its {n} placeholder in the text.
		return MessageFormat.format(format, arguments);
	}
}
