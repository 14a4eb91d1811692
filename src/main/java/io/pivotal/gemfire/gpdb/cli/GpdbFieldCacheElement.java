/*
 * JAXB-mapped "store" cache element carrying a data source name and the protocol used for writable
 * external tables, built through Lombok or filled by JAXB through field access.
 */
package io.pivotal.gemfire.gpdb.cli;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.geode.cache.configuration.CacheElement;

@Getter
@EqualsAndHashCode(callSuper = false)
@ToString
@AllArgsConstructor
@Builder
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "store")
public class GpdbFieldCacheElement extends CacheElement {

	/**
	 * Applied only by the no-arg constructor; the builder does not use it.
	 */
	private static final String DEFAULT_WRITABLE_EXTERNAL_TABLE_PROTOCOL = "gpfdist";

	@XmlAttribute(name = "datasource")
	private final String datasource;

	@XmlAttribute(name = "writable-external-table-protocol")
	private final String writableExternalTableProtocol;

	/**
	 * Used by JAXB unmarshalling; attributes absent from the XML keep these defaults.
	 */
	public GpdbFieldCacheElement() {
		writableExternalTableProtocol = DEFAULT_WRITABLE_EXTERNAL_TABLE_PROTOCOL;
		datasource = "";
	}

	@Override
	public String getId() {
		// Same id as GpdbStoreConfig, so both map to the "store" element.
		return "store";
	}
}
