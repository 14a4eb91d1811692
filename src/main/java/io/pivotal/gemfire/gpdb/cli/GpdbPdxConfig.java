/*
 * JAXB-mapped "pdx" element naming a PDX type, the target schema and table, and the id
 * configuration for that table.
 */
package io.pivotal.gemfire.gpdb.cli;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Getter
@AllArgsConstructor
@Builder
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "pdx")
public class GpdbPdxConfig {

	public static final String DEFAULT_SCHEMA = "public";

	@XmlAttribute(name = "name")
	@NonNull
	private final String name;

	@XmlAttribute(name = "schema")
	private final String schema;

	@XmlAttribute(name = "table")
	@NonNull
	private final String table;

	@XmlElement(name = "id")
	@NonNull
	private final GpdbIdConfig gpdbIdConfig;

	public GpdbPdxConfig() {
		name = "";
		schema = DEFAULT_SCHEMA;
		table = "";
		gpdbIdConfig = null;
	}
}
