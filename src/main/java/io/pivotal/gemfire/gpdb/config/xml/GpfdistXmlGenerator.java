/*
 * Writes the gpfdist settings held by a GpfdistCreation out as cache XML through the SAX handler
 * of a CacheXmlGenerator. generate maps the gpdb prefix and opens a gpfdist element carrying only
 * the settings that are non-null. It nests an ssl element when the SSL flag is set, then closes
 * the element and removes the prefix mapping. generateSsl applies the same null filtering to the
 * store attributes and is called only while the gpfdist element is open.
 */
package io.pivotal.gemfire.gpdb.config.xml;

import org.apache.geode.cache.Cache;
import org.apache.geode.internal.cache.xmlcache.CacheXmlGenerator;
import org.apache.geode.internal.cache.xmlcache.XmlGenerator;
import org.apache.geode.internal.cache.xmlcache.XmlGeneratorUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class GpfdistXmlGenerator implements XmlGenerator<Cache> {
	private final GpfdistCreation gpfdistCreation;

	/**
	 * The creation object is kept by reference, so its values are read when generate runs, not
	 * when the generator is built.
	 */
	GpfdistXmlGenerator(GpfdistCreation gpfdistCreation) {
		this.gpfdistCreation = gpfdistCreation;
	}

	@Override
	public String getNamespaceUri() {
		return GpfdistXmlConstants.NAMESPACE;
	}

	@Override
	public void generate(CacheXmlGenerator cacheXmlGenerator) throws SAXException {
		final ContentHandler handler = cacheXmlGenerator.getContentHandler();
		// The prefix mapping opens before the element that uses the prefix and closes after it
		// ends, so these calls bracket the whole element.
		handler.startPrefixMapping(GpfdistXmlConstants.PREFIX, GpfdistXmlConstants.NAMESPACE);
		final AttributesImpl attr = new AttributesImpl();
		if (gpfdistCreation.getPort() != null) {
			XmlGeneratorUtils.addAttribute(attr, GpfdistXmlConstants.PORT, gpfdistCreation.getPort());
		}
		if (gpfdistCreation.getAddress() != null) {
			XmlGeneratorUtils.addAttribute(attr, GpfdistXmlConstants.ADDRESS, gpfdistCreation.getAddress());
		}
		if (gpfdistCreation.getHostname() != null) {
			XmlGeneratorUtils.addAttribute(attr, GpfdistXmlConstants.HOSTNAME, gpfdistCreation.getHostname());
		}
		if (gpfdistCreation.getIdleTimeout() != null) {
			XmlGeneratorUtils.addAttribute(attr, GpfdistXmlConstants.IDLE_TIMEOUT, gpfdistCreation.getIdleTimeout());
		}
		XmlGeneratorUtils.startElement(handler, GpfdistXmlConstants.PREFIX, GpfdistXmlConstants.GPFDIST, attr);
		// The ssl child is written between startElement and endElement so that it nests inside
		// gpfdist.
		if (gpfdistCreation.getSsl()) {
			generateSsl(handler);
		}
		XmlGeneratorUtils.endElement(handler, GpfdistXmlConstants.PREFIX, GpfdistXmlConstants.GPFDIST);
		handler.endPrefixMapping(GpfdistXmlConstants.PREFIX);
	}

	void generateSsl(ContentHandler handler) throws SAXException {
		// Store settings that are not set are left out, so with none set the ssl element is
		// written with no attributes.
		final AttributesImpl attr = new AttributesImpl();
		if (gpfdistCreation.getKeyStore() != null) {
			XmlGeneratorUtils.addAttribute(attr, GpfdistXmlConstants.KEY_STORE, gpfdistCreation.getKeyStore());
		}
		if (gpfdistCreation.getKeyStoreType() != null) {
			XmlGeneratorUtils.addAttribute(attr, GpfdistXmlConstants.KEY_STORE_TYPE, gpfdistCreation.getKeyStoreType());
		}
		if (gpfdistCreation.getKeyStorePassword() != null) {
			XmlGeneratorUtils.addAttribute(attr, GpfdistXmlConstants.KEY_STORE_PASSWORD, gpfdistCreation.getKeyStorePassword());
		}
		if (gpfdistCreation.getTrustStore() != null) {
			XmlGeneratorUtils.addAttribute(attr, GpfdistXmlConstants.TRUST_STORE, gpfdistCreation.getTrustStore());
		}
		if (gpfdistCreation.getTrustStoreType() != null) {
			XmlGeneratorUtils.addAttribute(attr, GpfdistXmlConstants.TRUST_STORE_TYPE, gpfdistCreation.getTrustStoreType());
		}
		if (gpfdistCreation.getTrustStorePassword() != null) {
			XmlGeneratorUtils.addAttribute(attr, GpfdistXmlConstants.TRUST_STORE_PASSWORD, gpfdistCreation.getTrustStorePassword());
		}
		XmlGeneratorUtils.startElement(handler, GpfdistXmlConstants.PREFIX, GpfdistXmlConstants.SSL, attr);
		XmlGeneratorUtils.endElement(handler, GpfdistXmlConstants.PREFIX, GpfdistXmlConstants.SSL);
	}

}
