/*
 * Maps a cache region to a database table on one member. It takes the id columns from the
 * arguments or, when none are given, reads the table's primary key columns through JDBC metadata.
 * It then builds the PDX type description, adds the store configuration as a region extension,
 * registers a Store with GpdbStoreManager and adds a GpdbCacheListener to the region. Next the
 * type is resolved against the database. If that fails, the store, listener and extension are
 * removed again; otherwise PDX is reinitialised and the store functions are registered. Replacing
 * an earlier mapping for the region is reported as a warning.
 */
package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.cli.GGCCliStrings;
import io.pivotal.gemfire.gpdb.config.ExternalTableProtocol;
import io.pivotal.gemfire.gpdb.config.GpdbCacheListener;
import io.pivotal.gemfire.gpdb.config.GpdbStoreManager;
import io.pivotal.gemfire.gpdb.config.Store;
import io.pivotal.gemfire.gpdb.config.Type;
import io.pivotal.gemfire.gpdb.config.UnmappedFieldException;
import io.pivotal.gemfire.gpdb.config.xml.GpdbStoreCreation;
import io.pivotal.gemfire.gpdb.config.xml.IdCreation;
import io.pivotal.gemfire.gpdb.config.xml.TypePdxCreation;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

import org.apache.geode.cache.execute.FunctionContext;
import org.apache.geode.internal.cache.AbstractRegion;
import org.apache.geode.internal.jndi.JNDIInvoker;
import org.apache.geode.management.cli.CliFunction;
import org.apache.geode.management.internal.functions.CliFunctionResult;
import org.apache.geode.management.internal.i18n.CliStrings;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CreateGpdbMappingFunction extends CliFunction {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager.getLogger();
	public static final String ID = CreateGpdbMappingFunction.class.getName();

	@Override
	public CliFunctionResult executeFunction(FunctionContext functionContext) {
		// The raw CliFunction passes Object arguments, so any other argument type fails here with
		// ClassCastException.
		Arguments args = (Arguments) functionContext.getArguments();
		String memberName = functionContext.getMemberName();

		// The store creation is built before the ids are known; its id fields are set only after
		// the region and data source checks pass.
		GpdbStoreCreation storeCreation = new GpdbStoreCreation(args.getWritableExternalTableProtocol(), args.getDataSource());
		String regionPath = args.getRegion();
		List<String> idNames = new ArrayList<>();
		try {
			// An empty id list makes the code ask the database through the data source found at
			// java:/ plus its name, e.g. gpdb becomes java:/gpdb. A non-empty list is used as
			// given, without checking it against the table.
			if(args.getIds().isEmpty()) {
				//retrieve IDs from GPDB
				DataSource dataSource = (DataSource) JNDIInvoker.getJNDIContext().lookup("java:/" + args.getDataSource());
				// Try-with-resources closes the connection on every path out of this block; a null
				// connection is reported as an ERROR that points at the connection-url.
				try (Connection conn = dataSource.getConnection()) {
					if (conn == null) {
						return new CliFunctionResult(memberName, CliFunctionResult.StatusState.ERROR, "Unable to get connection object; check connection-url in jndi-binding.");
					}
					DatabaseMetaData databaseMetaData = conn.getMetaData();
					// The lookup uses the table's schema, "public" when --table gives none.
					try (ResultSet resultSet = databaseMetaData.getPrimaryKeys(conn.getCatalog(), args.getSchema(), args.getTable())) {
						boolean readMetaData = false;
						// Each primary key row adds its column name in lower case, e.g. ORDER_ID
						// becomes order_id; a composite key gives several ids.
						while (resultSet.next()) {
							readMetaData = true;
							String columnName = resultSet.getString("COLUMN_NAME").toLowerCase();
							idNames.add(columnName);
							if(log.isDebugEnabled()) {
								log.debug("Fetching primary key from DB: columnName={}.", columnName);
							}
						}
						// No rows, as for a table without a primary key, ends with an ERROR asking
						// for the --id option.
						if (!readMetaData) {
							return new CliFunctionResult(memberName, CliFunctionResult.StatusState.ERROR, "Table " + args.getTable() + " lacks a primary key. Please use the --id option.");
						}
					}
				}
			} else {
				idNames.addAll(args.getIds());
			}
		} catch (SQLException | NamingException e) {
			return new CliFunctionResult(memberName, CliFunctionResult.StatusState.ERROR, e.getMessage());
		}

		IdCreation id = new IdCreation(idNames);

		// The type gets the split schema and table, e.g. sales.orders gives schema sales and table
		// orders.
		TypePdxCreation pdx = new TypePdxCreation(args.getPdxName(), args.getSchema(), args.getTable());

		// The region must already exist on this member; the cast assumes the cache hands back an
		// AbstractRegion.
		AbstractRegion region = (AbstractRegion) functionContext.getCache().getRegion(regionPath);
		if (region == null) {
			return new CliFunctionResult(memberName, CliFunctionResult.StatusState.ERROR, CliStrings.format("Region \"{0}\" not found.", regionPath));
		}

		// The data source is looked up again even when the ids came from the arguments, so a bad
		// name is caught before any state changes.
		Context ctx = JNDIInvoker.getJNDIContext();
		DataSource dataSource;
		try {
			dataSource = (DataSource) ctx.lookup("java:/" + args.getDataSource());
		} catch (NamingException e) {
			log.error("Error creating mapping: ", e);
			return new CliFunctionResult(memberName, CliFunctionResult.StatusState.ERROR, CliStrings.format("Data source \"{0}\" was not valid, see log for more info.", args.getDataSource()));
		}

		// From here on the member's state changes: the type and the store creation get the same id
		// list, and the extension is added to the region.
		pdx.setId(id);
		storeCreation.setIdFields(idNames);

		storeCreation.setTypeCreation(pdx);
		region.getExtensionPoint().addExtension(storeCreation);

		Type type = pdx.toType();
		Store store = new Store(region, dataSource, type);
		store.setWritableExternalTableProtocol(args.getWritableExternalTableProtocol());
		// addStore returns the store that was registered before for the region, or null; a
		// non-null value later turns the result into a replacement warning.
		Store existingStore = GpdbStoreManager.INSTANCE.addStore(store);
		GpdbCacheListener regionListener = new GpdbCacheListener();
		region.getAttributesMutator().addCacheListener(regionListener);

		// Type resolution runs after the store is registered; on failure the store, the listener
		// and the extension are removed again.
		try {
			GpdbStoreManager.INSTANCE.resolveType(type, Collections.EMPTY_LIST, true);
		} catch (UnmappedFieldException | SQLException e) {
			log.error("Error resolving types", e);
			// Rollback undoes the three registrations in the reverse of the order in which they
			// were made.
			GpdbStoreManager.INSTANCE.removeStore(region);
			region.getAttributesMutator().removeCacheListener(regionListener);
			region.getExtensionPoint().removeExtension(storeCreation);
			return new CliFunctionResult(memberName, CliFunctionResult.StatusState.ERROR, e.getMessage());
		}

		// PDX reinitialisation and function registration run only once the type has resolved.
		GpdbStoreManager.INSTANCE.reinitializePdx(type);
		GpdbStoreCreation.registerFunctions();

		if (existingStore != null) {
			// On success the result data is the list of id columns used, whether they were given
			// or read from the primary key.
			return new CliFunctionResult(functionContext.getMemberName(), idNames, GGCCliStrings.format("Warning: Replacing existing mapping for region \"{0}\".", region.getName()));
		} else {
			return new CliFunctionResult(functionContext.getMemberName(), idNames, "SUCCESS");
		}
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public boolean optimizeForWrite() {
		return true;
	}

	@Override
	public boolean isHA() {
		return false;
	}

	@Getter
	@AllArgsConstructor
	public static class Arguments implements Serializable {
		private static final long serialVersionUID = 1L;

		@NonNull private final String dataSource;
		@NonNull private final String pdxName;
		@NonNull private final List<String> ids;
		@NonNull private final String table;
		@NonNull private String region;

		public ExternalTableProtocol getWritableExternalTableProtocol() {
			// The writable protocol is always gpfdist, whatever the caller sends.
			return ExternalTableProtocol.gpfdist;
		}

		public String getSchema() {
			// The name is split on a literal dot. Exactly two parts give schema and table;
			// anything else falls back to public, e.g. a.b.c gives schema public.
			String[] tableComponents = table.split("\\.");
			return tableComponents.length == 2 ? tableComponents[0] : "public";
		}

		public String getTable() {
			String[] tableComponents = table.split("\\.");
			// Mirrors getSchema: sales.orders gives orders, orders gives orders, and a.b.c is
			// returned whole.
			return tableComponents.length == 2 ? tableComponents[1] : table;
		}
	}
}
