/*
 * Custom region element describing a region's GPDB store: its JDBC data source, writable external
 * table protocol and nested PDX mapping. JAXB reads and writes it through fields, with "store" as
 * both XML root name and cache element id, matching the "store" lookups in the mapping commands.
 */
package io.pivotal.gemfire.gpdb.cli;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.apache.geode.cache.configuration.CacheElement;
import org.apache.geode.cache.configuration.XSDRootElement;

@Getter
@AllArgsConstructor
@Builder
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = GpdbStoreConfig.ELEMENT_ID)
@XSDRootElement(namespace = "http://schema.pivotal.io/gemfire/gpdb", schemaLocation = "http://schema.pivotal.io/gemfire/gpdb/gpdb-4.0.xsd")
public class GpdbStoreConfig extends CacheElement {

	static final String ELEMENT_ID = "store";
	static final String DEFAULT_WRITABLE_EXTERNAL_TABLE_PROTOCOL = "gpfdist";

	@XmlAttribute(name = "datasource")
	@NonNull
	private final String datasource;

	@XmlAttribute(name = "writable-external-table-protocol")
	private final String writableExternalTableProtocol;

	/**
	 * Not written to XML and not final, so it is set after building or unmarshalling through
	 * setRegion.
	 */
	@XmlTransient
	private String region;

	@XmlElement(name = "pdx")
	@NonNull
	private final GpdbPdxConfig gpdbPdxConfig;

	public GpdbStoreConfig() {
		writableExternalTableProtocol = DEFAULT_WRITABLE_EXTERNAL_TABLE_PROTOCOL;
		datasource = "";
		gpdbPdxConfig = null;
	}

	@Override
	public String getId() {
		return ELEMENT_ID;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getRegion() {
		return this.region;
	}
}
