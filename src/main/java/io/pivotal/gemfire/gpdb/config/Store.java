/*
 * Ties a region and a type to a DataSource and opens JDBC connections from it, with an optional
 * protocol for writable external tables.
 */
package io.pivotal.gemfire.gpdb.config;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.geode.cache.Region;
import org.apache.logging.log4j.LogManager;

/**
 * A class which connects a Region and a Type to Greenplum via a DataSource.
 */
public class Store {

    private Region<?, ?> region = null;
    private DataSource dataSource = null;
    private Type type = null;
    /**
     * Null until setWritableExternalTableProtocol is called; the constructor does not set it.
     */
    private ExternalTableProtocol writableExternalTableProtocol;

    public Store(Region<?, ?> region, DataSource dataSource, Type type) {
        this.region = region;
        this.dataSource = dataSource;
        this.type = type;
    }

    /**
     * @return Connection specific to region
     * @throws SQLException unable to connect to Greenplum
     */
    public Connection getConnection() throws SQLException {
        // Each call asks the DataSource for a connection that the caller must close, as
        // FieldsProvider does with try-with-resources.
        try {
            return dataSource.getConnection();
        } catch (SQLException e) {
            LogManager.getLogger().error(e);
            // The original exception is logged above; the new one carries its message but not the
            // original as cause.
            throw new SQLException("Unable to connect to Greenplum with provided datasource; " + e.getMessage());
        }
    }

    public Region<?, ?> getRegion() {
        return region;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public Type getType() {
        return type;
    }

    public ExternalTableProtocol getWritableExternalTableProtocol() {
        return writableExternalTableProtocol;
    }

    /**
     * Changing the region or type here does not update GpdbStoreManager's maps, which were keyed
     * when addStore ran.
     */
    public void setRegion(Region<?, ?> region) {
        this.region = region;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setWritableExternalTableProtocol(ExternalTableProtocol writableExternalTableProtocol) {
        this.writableExternalTableProtocol = writableExternalTableProtocol;
    }
}
