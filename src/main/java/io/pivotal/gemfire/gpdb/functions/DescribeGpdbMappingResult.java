/*
 * Serializable result that DescribeGpdbMappingFunction sends back, holding the region name, an
 * optional warning and the mapping's fields.
 */
package io.pivotal.gemfire.gpdb.functions;

import io.pivotal.gemfire.gpdb.config.Field;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DescribeGpdbMappingResult implements Serializable {

	private String regionName;
	private String warning;
	private List<Field> fields = new ArrayList<>();

	public DescribeGpdbMappingResult(String regionName, String warning, List<Field> fields) {
		this.warning = warning;
		this.regionName = regionName;
		// The fields are copied into this object's own list, so later changes to the caller's list
		// do not show here; a null list throws NullPointerException.
		this.fields.addAll(fields);
	}

	public String getRegionName() {
		return regionName;
	}

	public List<Field> getFields() {
		return fields;
	}

	public String getWarning() {
		return warning;
	}
}
