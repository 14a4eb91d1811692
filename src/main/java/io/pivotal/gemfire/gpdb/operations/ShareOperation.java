/*
 * Sets up shared access between a region and the database tables of its configured types.
 * doExecute walks each type and runs a start function on the region to obtain resource URIs. It
 * then creates readable or writable external tables over those URIs, each shaped like the type's
 * table. The mode set through setMode decides which tables are created; when it is null, neither
 * kind is created.
 */
package io.pivotal.gemfire.gpdb.operations;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.FunctionService;
import com.gemstone.gemfire.cache.execute.ResultCollector;

import io.pivotal.gemfire.gpdb.config.Type;
import io.pivotal.gemfire.gpdb.functions.GpdbShareStartFunction;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;

public class ShareOperation extends OperationBase {
    public static enum Mode {
        READABLE, WRITABLE, READWRITE;
    }

    /**
     * Null until setMode is called. While it is null, doExecute still calls createResources with
     * both flags false but creates no tables.
     */
    private Mode mode;
   
    public ShareOperation() {
        super(LogManager.getLogger());
    }

    @Override
    public Object getResult() {
        // Sharing has no result value, so this always returns null.
        return null;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    @Override
    public void doExecute() throws Exception {
        if (log.isInfoEnabled()) {
            log.info("GPDB share starting.");
        }
        final Region<?, ?> region = store.getRegion();
        for (Type<?> type : store.getTypes().getTypes()) {
            // Each type gets its own resources and tables, named after the region and its table.
            final String name = region.getName() + "_" + type.getTable();
            // READWRITE turns on both flags, so both tables are built over the same URIs. For
            // example, region orders with table order gives gf_write_orders_order and
            // gf_read_orders_order.
            boolean readable = mode == Mode.READABLE || mode == Mode.READWRITE;
            boolean writable = mode == Mode.WRITABLE || mode == Mode.READWRITE;
            final Collection<URI> uris = createResources(name, region, type, readable, writable);
            if (writable) {
                createExternalTable(conn, Mode.WRITABLE, "gf_write_" + name, uris, type.getTable());
            }
            if (readable) {
                createExternalTable(conn, Mode.READABLE, "gf_read_" + name, uris, type.getTable());
            }
        }
    }

    private void createExternalTable(Connection conn, Mode mode, String externalTable, Collection<URI> uris, String templateTable) throws SQLException {
        // Dropping first lets a repeated share replace an existing table of the same name.
        dropExternalTable(conn, externalTable);
        try (Statement statement = conn.createStatement()) {
            StringBuilder sb = new StringBuilder("CREATE ").append(mode).append(" EXTERNAL TABLE \"")
                .append(externalTable).append("\" (LIKE \"")
                .append(templateTable).append("\")").append(" LOCATION ('");
            
            // The URI collection must be non-empty, because the first next() is unchecked and
            // throws NoSuchElementException otherwise. Later URIs are joined with ', ', so two
            // URIs give LOCATION ('u1', 'u2').
            Iterator<URI> iterator = uris.iterator();
             sb.append(iterator.next());
            
            while(iterator.hasNext()) {
                sb.append("', '").append(iterator.next());
            }
            
            // Rows are read and written as UTF-8 text, with the character of code 31 as the column
            // delimiter. The mode enum prints its constant name, giving CREATE READABLE or CREATE
            // WRITABLE.
            sb.append("') FORMAT 'TEXT' (DELIMITER E'").append((char) 31).append("') ENCODING 'UTF8'");
            if (log.isDebugEnabled()) {
                log.debug("createExternalTable: execute: {}", sb);
            }
            statement.execute(sb.toString());
        }
    }

    private Collection<URI> createResources(final String name, Region<?, ?> region, final Type<?> type, boolean readable, boolean writable) {
        // Runs GpdbShareStartFunction on the region with the share name, type name and access
        // flags, and collects the URIs it returns as a list.
        final ResultCollector<URI, List<URI>> results = FunctionService.onRegion(region)
                .withArgs(new GpdbShareStartFunction.Arguments(name, type.getName(), readable, writable))
                .execute(GpdbShareStartFunction.ID);
        try {
            // Waits at most 60 seconds. An interrupt is rethrown as an unchecked
            // FunctionException, so callers need no InterruptedException handling.
            return results.getResult(60L, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            throw new FunctionException(ex);
        }
    }
}
