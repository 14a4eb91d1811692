/*
 * Serializable row of the mapping listing: region name, PDX type name, table name and an optional
 * warning. The warning is null for a normal mapping; in the warning case the PDX and table names
 * are passed as empty strings.
 */
package io.pivotal.gemfire.gpdb.functions;

import java.io.Serializable;

public class ListGpdbMappingResult implements Serializable {

    private String regionName;
    private String pdxName;
    private String tableName;
    private String warning;

    public ListGpdbMappingResult(String regionName, String pdxName, String tableName, String warning) {
        this.warning = warning;
        this.regionName = regionName;
        this.pdxName = pdxName;
        this.tableName = tableName;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getPdxName() {
        return pdxName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getWarning() {
        return warning;
    }
}
