/*
 * Writes a GpdbStoreCreation back out as a gpdb:store element carrying the datasource and protocol
 * attributes. Inside it is a types element holding, when a type creation is set, a pdx element
 * with id and fields children. Each generate method opens and closes its own element, so the
 * nesting follows the call chain: generate, generateTypes, generatePdx, then generateId and
 * generateFields, then generateField.
 */
package io.pivotal.gemfire.gpdb.config.xml;

import io.pivotal.gemfire.gpdb.config.Field;
import io.pivotal.gemfire.gpdb.config.FieldPdx;
import io.pivotal.gemfire.gpdb.config.Fields;

import org.apache.geode.cache.Region;
import org.apache.geode.internal.cache.xmlcache.CacheXmlGenerator;
import org.apache.geode.internal.cache.xmlcache.XmlGenerator;
import org.apache.geode.internal.cache.xmlcache.XmlGeneratorUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Generates XML output for an entry in the GemFire {@code cache.xml}.
 */
public class GpdbStoreXmlGenerator implements XmlGenerator<Region<?, ?>> {

  /**
   * Read at generation time, so changes made after this generator was created still appear.
   */
  private final GpdbStoreCreation store;

  public GpdbStoreXmlGenerator(GpdbStoreCreation store) {
    this.store = store;
  }

  public String getNamespaceUri() {
    return GpdbStoreXmlConstants.NAMESPACE_URI;
  }

  /**
   * @param cacheXmlGenerator {@inheritDoc}
   */
  @Override
  public void generate(CacheXmlGenerator cacheXmlGenerator) throws SAXException {
    ContentHandler handler = cacheXmlGenerator.getContentHandler();
    // The prefix mapping brackets the whole store element and is ended only after the closing tag.
    handler.startPrefixMapping("gpdb", getNamespaceUri());

    AttributesImpl attr = new AttributesImpl();
    XmlGeneratorUtils.addAttribute(attr, "datasource", store.getDatasource());
    // The protocol must be non-null here because name() is called on it.
    XmlGeneratorUtils.addAttribute(attr, "writable-external-table-protocol", store.getWritableExternalTableProtocol().name());
    XmlGeneratorUtils.startElement(handler, "gpdb", "store", attr);

    generateTypes(handler);

    XmlGeneratorUtils.endElement(handler, "gpdb", "store");
    handler.endPrefixMapping("gpdb");
  }

  void generateTypes(ContentHandler handler) throws SAXException {
    // The types element is always written, and is empty when no type creation is set.
    AttributesImpl EMPTY = new AttributesImpl();
    XmlGeneratorUtils.startElement(handler, "gpdb", "types", EMPTY);
    generatePdx(handler);
    XmlGeneratorUtils.endElement(handler, "gpdb", "types");
  }

  void generatePdx(ContentHandler handler) throws SAXException {
    TypeCreation typeCreation = store.getTypeCreation();
    if (typeCreation == null) {
      // Without a type creation no pdx element, and therefore no id or fields, is written.
      return;
    }
    AttributesImpl attr = new AttributesImpl();
    XmlGeneratorUtils.addAttribute(attr, "name", typeCreation.getName());
    XmlGeneratorUtils.addAttribute(attr, "schema", typeCreation.getSchema());
    XmlGeneratorUtils.addAttribute(attr, "table", typeCreation.getTable());
    XmlGeneratorUtils.startElement(handler, "gpdb", "pdx", attr);
    generateId(handler);
    generateFields(handler);
    XmlGeneratorUtils.endElement(handler, "gpdb", "pdx");
  }

  void generateId(ContentHandler handler) throws SAXException {
    // One id field uses the short form with a field attribute. Any other count, including zero,
    // uses nested field ref children: e.g. ids a and b give an id element with two field children,
    // in HashSet iteration order.
    if (store.getIdFields().size() == 1) {
      AttributesImpl attr = new AttributesImpl();
      String idField = store.getIdFields().iterator().next();
      XmlGeneratorUtils.addAttribute(attr, "field", idField);
      XmlGeneratorUtils.startElement(handler, "gpdb", "id", attr);
      XmlGeneratorUtils.endElement(handler, "gpdb", "id");
      return;
    }
    AttributesImpl EMPTY = new AttributesImpl();
    XmlGeneratorUtils.startElement(handler, "gpdb", "id", EMPTY);
    for (String idFieldName : store.getIdFields()) {
      AttributesImpl attr = new AttributesImpl();
      XmlGeneratorUtils.addAttribute(attr, "ref", idFieldName);
      XmlGeneratorUtils.startElement(handler, "gpdb", "field", attr);
      XmlGeneratorUtils.endElement(handler, "gpdb", "field");
    }
    XmlGeneratorUtils.endElement(handler, "gpdb", "id");
  }

  void generateFields(ContentHandler handler) throws SAXException {
    Fields fields = store.getFields();
    // A null Fields writes no fields element at all.
    if (fields == null) {
      return;
    }
    AttributesImpl EMPTY = new AttributesImpl();
    XmlGeneratorUtils.startElement(handler, "gpdb", "fields", EMPTY);
    for (Field f : fields.getFields()) {
      generateField(handler, f);
    }
    XmlGeneratorUtils.endElement(handler, "gpdb", "fields");
  }

  /**
   * Writes a single {@code field} element; the {@code class} attribute is omitted when no value class is set.
   */
  void generateField(ContentHandler handler, Field f) throws SAXException {
    // Every field must be a FieldPdx.
    FieldPdx fieldPdx = (FieldPdx) f;
    AttributesImpl attr = new AttributesImpl();
    XmlGeneratorUtils.addAttribute(attr, "name", fieldPdx.getName());
    XmlGeneratorUtils.addAttribute(attr, "column", fieldPdx.getColumn());
    if (fieldPdx.getValueClass() != null) {
      XmlGeneratorUtils.addAttribute(attr, "class", fieldPdx.getValueClass().getName());
    }
    XmlGeneratorUtils.addAttribute(attr, "type", fieldPdx.getType());
    XmlGeneratorUtils.startElement(handler, "gpdb", "field", attr);
    XmlGeneratorUtils.endElement(handler, "gpdb", "field");
  }
}
