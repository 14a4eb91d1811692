/*
 * Holds the settings of one gpfdist element and, as a cache extension, applies them when the cache
 * is created. The constructor reads the address, hostname, port and idle-timeout attributes, and
 * setSsl(Attributes) later adds SSL settings from the ssl child. onCreate copies each value that
 * was given onto the shared Gpfdist instance, starts it, and registers this object on the target's
 * extension point. getXmlGenerator supplies the generator used to write it back out as XML.
 */
package io.pivotal.gemfire.gpdb.config.xml;

import io.pivotal.gemfire.gpdb.cli.PortRange;
import io.pivotal.gemfire.gpdb.gpfdist.Gpfdist;

import org.apache.geode.cache.Cache;
import org.apache.geode.internal.cache.extension.Extensible;
import org.apache.geode.internal.cache.extension.Extension;
import org.apache.geode.internal.cache.xmlcache.CacheXml;
import org.apache.geode.internal.cache.xmlcache.XmlGenerator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;
import org.xml.sax.Attributes;

public class GpfdistCreation implements Extension<Cache> {
  private static final Logger log = LogManager.getLogger();

  private String address = null;
  private String hostname = null;
  private String port = null;
  private Long idleTimeout = null;
  private boolean ssl = false;
  private String keyStore = null;
  private String keyStoreType = null;
  private String keyStorePassword = null;
  private String trustStore = null;
  private String trustStoreType = null;
  private String trustStorePassword = null;

  public GpfdistCreation(Attributes attributes) {
    setAddress(attributes.getValue("address"));
    setHostname(attributes.getValue("hostname"));
    setPort(attributes.getValue("port"));
    setIdleTimeout(attributes.getValue("idle-timeout"));
  }

  @Override
  public XmlGenerator<Cache> getXmlGenerator() {
    return new GpfdistXmlGenerator(this);
  }

  /**
   * Nothing is prepared before creation; all work happens in onCreate.
   */
  @Override
  public void beforeCreate(Extensible<Cache> extensible, Cache cache) {

  }

  /**
   * Missing settings are skipped, leaving the Gpfdist instance's own values, and address and
   * hostname are also skipped when empty. Store settings are forwarded only when ssl is on. Any
   * failure, including one from start, is rethrown as a RuntimeException with the cause attached.
   */
  @Override
  public void onCreate(Extensible<Cache> source, Extensible<Cache> target) {
    try {
      Gpfdist gpfdist = Gpfdist.getInstance(false);

      if (this.address != null && ! this.address.isEmpty()) {
        gpfdist.setAddress(address);
      }

      if (this.hostname != null && ! this.hostname.isEmpty()) {
        gpfdist.setHostname(hostname);
      }

      if(null != this.port) {
        // The port stays text until PortRange.of parses it here, so a malformed value fails at
        // cache creation rather than while the XML is read.
        gpfdist.setPortRange(PortRange.of(this.port));
      }

      if (null != this.idleTimeout) {
        gpfdist.setIdleTimeout(this.idleTimeout);
      }

      if(ssl) {
        gpfdist.setSsl(ssl);
        if (null != this.keyStore) {gpfdist.setKeyStore(this.keyStore);}

        if(null != this.keyStoreType) {gpfdist.setKeyStoreType(this.keyStoreType);}

        if(null != this.keyStorePassword) {gpfdist.setKeyStorePassword(this.keyStorePassword);}

        if(null != this.trustStore) {gpfdist.setTrustStore(this.trustStore);}

        if(null != this.trustStoreType) {gpfdist.setTrustStoreType(this.trustStoreType);}

        if(null != this.trustStorePassword) {gpfdist.setTrustStorePassword(this.trustStorePassword);}
      }

      gpfdist.start();

      // Reached only after start returns, so a failed start leaves this entry unregistered.
      target.getExtensionPoint().addExtension(this);

    } catch(Throwable e) {
      throw new RuntimeException("We need to fix error handling in cache startup!!", e);
    }
  }

  @Override
  public String toString() {
    // Reports only address, port and ssl; hostname, timeout and store settings are left out.
    return "GpfdistCreation[address=" + address + ", port=" + port + ", ssl=" + ssl + "]";
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getPort() {
    return this.port;
  }

  /**
   * A missing or empty attribute leaves port null, which makes onCreate skip setting a port range.
   */
  private void setPort(String port) {
    if(!StringUtils.isEmpty(port)) {
      this.port = port;
    }
  }

  public Long getIdleTimeout() {
    return this.idleTimeout;
  }

  /**
   * Parsed eagerly from the constructor: "30000" becomes 30000L, a missing or empty value leaves
   * the field null, and non-numeric text throws NumberFormatException while the XML is being read.
   */
  private void setIdleTimeout(String idleTimeout) {
    if(!StringUtils.isEmpty(idleTimeout)) {
      setIdleTimeout(Long.valueOf(idleTimeout));
    }
  }

  public void setIdleTimeout(Long idleTimeout) {
    this.idleTimeout = idleTimeout;
  }

  public boolean getSsl() {
    return ssl;
  }

  /**
   * The ssl element's presence alone turns SSL on, even if it carries no attributes.
   */
  public void setSsl(Attributes attributes) {
    setSsl(true);
    setKeyStore(CacheXml.getString(attributes, "key-store"));
    setKeyStoreType(CacheXml.getString(attributes, "key-store-type"));
    setKeyStorePassword(CacheXml.getString(attributes, "key-store-password"));
    setTrustStore(CacheXml.getString(attributes, "trust-store"));
    setTrustStoreType(CacheXml.getString(attributes, "trust-store-type"));
    setTrustStorePassword(CacheXml.getString(attributes, "trust-store-password"));
  }

  public void setSsl(boolean ssl) {
    this.ssl = ssl;
  }

  public String getKeyStore() {
    return keyStore;
  }

  public void setKeyStore(String keyStore) {
    this.keyStore = keyStore;
  }

  public String getKeyStoreType() {
    return keyStoreType;
  }

  public void setKeyStoreType(String keyStoreType) {
    this.keyStoreType = keyStoreType;
  }

  public String getKeyStorePassword() {
    return keyStorePassword;
  }

  public void setKeyStorePassword(String keyStorePassword) {
    this.keyStorePassword = keyStorePassword;
  }

  public String getTrustStore() {
    return trustStore;
  }

  public void setTrustStore(String trustStore) {
    this.trustStore = trustStore;
  }

  public String getTrustStoreType() {
    return trustStoreType;
  }

  public void setTrustStoreType(String trustStoreType) {
    this.trustStoreType = trustStoreType;
  }

  public String getTrustStorePassword() {
    return trustStorePassword;
  }

  public void setTrustStorePassword(String trustStorePassword) {
    this.trustStorePassword = trustStorePassword;
  }

}
