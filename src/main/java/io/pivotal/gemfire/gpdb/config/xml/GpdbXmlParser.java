/*
 * Turns the gpdb namespace elements of a Geode cache XML file into creation objects and attaches
 * them to the enclosing region or cache. SAX start and end callbacks dispatch on the element's
 * local name. Each start handler checks the top of the shared parser stack for the expected parent
 * and usually pushes a new creation object; the matching end handler pops it and hands it to the
 * object beneath. A store's schema, table, id fields and field list are gathered in instance
 * fields while its children are parsed, then copied onto the store when the store element closes,
 * so start and end handlers must pair up to keep the stack balanced.
 */
package io.pivotal.gemfire.gpdb.config.xml;

import io.pivotal.gemfire.gpdb.config.Fields;

import java.util.ArrayList;
import java.util.Stack;

import org.apache.geode.cache.Cache;
import org.apache.geode.internal.cache.extension.Extension;
import org.apache.geode.internal.cache.extension.ExtensionPoint;
import org.apache.geode.internal.cache.xmlcache.AbstractXmlParser;
import org.apache.geode.internal.cache.xmlcache.CacheCreation;
import org.apache.geode.internal.cache.xmlcache.RegionCreation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class GpdbXmlParser extends AbstractXmlParser {

  private static final Logger log = LogManager.getLogger();

  static final String GPFDIST = "gpfdist";
  static final String SSL = "ssl";

  /**
   * Supplied through setStack before any callback; the store and gpfdist start handlers expect a
   * region or cache creation already on top.
   */
  private Stack<Object> stack;

  /**
   * Gathered from the pdx, id and field children and read in endGpdbStore, which resets idFields
   * and fields but leaves schemaName and tableName as they are.
   */
  private String schemaName = null;
  private String tableName = null;
  private ArrayList<String> idFields =  new ArrayList<>();
  private Fields fields = null;

  public GpdbXmlParser() {
    log.debug("New instance.");
  }

  @Override
  public String getNamespaceUri() {
    return "http://schema.pivotal.io/gemfire/gpdb";
  }

  @Override
  public void setStack(Stack<Object> stack) {
    this.stack = stack;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    log.debug("startElement: uri={}, localName={}", uri, localName);

    // Matched on local name only; any unlisted element is rejected.
    switch (localName) {
      case "store":
        startGpdbStore(atts);
        break;

      case "types":
        break;

      case "pdx":
        startPdx(atts);
        break;

      case "fields":
        startFields(atts);
        break;

      case "id":
        startId(atts);
        break;

      case "field":
        startField(atts);
        break;

      case GPFDIST:
        startGpfdist(atts);
        break;

      case SSL:
        startSsl(atts);
        break;

      default:
        throw new SAXParseException(String.format("Unknown XML element %s", qName), null);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    log.debug("endElement: uri={}, localName={}", uri, localName);

    // Handlers that pushed in startElement pop here; types, ssl and field references pushed
    // nothing and pop nothing.
    switch (localName) {
      case "store":
        endGpdbStore();
        break;

      case "types":
        break;

      case "pdx":
        endPdx();
        break;

      case "fields":
        endFields();
        break;

      case "id":
        endId();
        break;

      case "field":
        endField();
        break;

      case GPFDIST:
        endGpfdist();
        break;

      case SSL:
        endSsl();
        break;

      default:
        throw new SAXParseException(String.format("Unknown XML element %s", qName), null);
    }
  }

  /**
   * isAssignableFrom lets subclasses pass, e.g. a TypePdxCreation on top satisfies
   * TypeCreation.class; an empty stack makes peek throw EmptyStackException.
   */
  private void assertParent(Class<?> expectedParentClass) throws SAXException {
    assert null != expectedParentClass;

    Object parent = this.stack.peek();
    assert null != parent;

    if(!expectedParentClass.isAssignableFrom(parent.getClass())) {
      throw new SAXParseException("Expected parent of type " + expectedParentClass + " but was " + parent.getClass(), null);
    }
  }

  private void startGpdbStore(Attributes atts) throws SAXException {
    assertParent(RegionCreation.class);
    RegionCreation region = (RegionCreation) this.stack.peek();

    GpdbStoreCreation gpdbStore = new GpdbStoreCreation(atts);
    this.stack.push(gpdbStore);
  }

  private void startPdx(Attributes atts) throws SAXException {
    assertParent(GpdbStoreCreation.class);

    TypePdxCreation type = new TypePdxCreation(atts);
    // Kept on the parser too, since endGpdbStore copies them onto the store itself.
    schemaName = atts.getValue("schema");
    tableName = atts.getValue("table");
    this.stack.push(type);
  }

  private void startId(Attributes atts) throws SAXException {
    assertParent(TypeCreation.class);

    IdCreation id = new IdCreation(atts);
    String field = atts.getValue("field");
    if (field != null) {
      idFields.add(field);
    }
    this.stack.push(id);
  }

  /**
   * Pushes nothing, so when this element closes the IdCreation is still on top, which is how
   * endField recognises a reference.
   */
  private void startFieldRef(Attributes atts) throws SAXException {
    assertParent(IdCreation.class);
    IdCreation idCreation = (IdCreation)this.stack.peek();
    idFields.add(atts.getValue("ref"));
    idCreation.addFieldRef(atts);
  }

  private void endFieldRef() {
    //do nothing
  }

  private void endId() {
    IdCreation id = (IdCreation) this.stack.pop();
    TypeCreation<?> type = (TypeCreation<?>) this.stack.peek();
    type.setId(id);
  }

  private void startFields(Attributes atts) throws SAXException {
    assertParent(TypeCreation.class);

    FieldsCreation fieldsCreation = new FieldsCreation(atts);
    this.stack.push(fieldsCreation);
  }

  /**
   * Example: with stack [region, store, pdx type, fields] the size is 4 and index 2 holds the
   * TypePdxCreation, so a FieldPdxCreation is pushed.
   */
  private void startField(Attributes atts) throws SAXException {
    if(null != atts.getValue("ref")) {
      startFieldRef(atts);
      return;
    }

    assertParent(FieldsCreation.class);
    TypeCreation<?> typeCreation = (TypeCreation<?>)this.stack.get(this.stack.size() - 2);
    if(typeCreation instanceof TypePdxCreation) {
      FieldCreation field = new FieldPdxCreation(atts);
      this.stack.push(field);
    }
    else {
      throw new SAXParseException("Unexpected type field " + typeCreation + ".", null);
    }
  }

  private void endField() {
    if(this.stack.peek() instanceof IdCreation) {
      endFieldRef();
      return;
    }

    FieldCreation field = (FieldCreation) this.stack.pop();
    FieldsCreation fields = (FieldsCreation) this.stack.peek();
    fields.addField(field);
  }


  /**
   * The converted list is kept for the store, while the type receives the FieldsCreation itself.
   */
  private void endFields() {
    FieldsCreation fields = (FieldsCreation) this.stack.pop();
    TypeCreation<?> type = (TypeCreation<?>) this.stack.peek();

    this.fields = fields.toFields();

    type.addFields(fields);
  }


  private void endPdx() {
    TypePdxCreation typePdxCreation = (TypePdxCreation) this.stack.pop();
    GpdbStoreCreation gpdbStore = (GpdbStoreCreation)this.stack.peek();
    gpdbStore.setTypeCreation(typePdxCreation);
  }

  /**
   * Runs after every child has closed; clearing idFields and nulling fields keeps their contents
   * from carrying into a later store.
   */
  private void endGpdbStore() {
    GpdbStoreCreation gpdbStore = (GpdbStoreCreation) this.stack.pop();
    RegionCreation region = (RegionCreation)this.stack.peek();

    gpdbStore.setSchemaName(schemaName);
    gpdbStore.setTableName(tableName);
    gpdbStore.setIdFields(idFields);
    idFields.clear();
    gpdbStore.setFields(this.fields);
    this.fields = null;

    region.getExtensionPoint().addExtension(gpdbStore);
  }

  /**
   * gpfdist must be a direct child of the cache, not of a region.
   */
  private void startGpfdist(Attributes atts) throws SAXException {
    assertParent(CacheCreation.class);

    this.stack.peek();
    GpfdistCreation gpfdist = new GpfdistCreation(atts);
    log.info("Created GpfdistCreation: " + gpfdist.toString());
    this.stack.push(gpfdist);
  }

  private void startSsl(Attributes atts) throws SAXException {
    assertParent(GpfdistCreation.class);

    GpfdistCreation gpfdist = (GpfdistCreation)this.stack.peek();
    gpfdist.setSsl(atts);
  }

  private void endSsl() {
    //do nothing
  }

  /**
   * Checks extensions already on the cache, so a second gpfdist element fails with a parse
   * exception when it closes.
   */
  private void endGpfdist() throws SAXParseException {
    GpfdistCreation gpfdist = (GpfdistCreation)this.stack.pop();
    CacheCreation cache = (CacheCreation)this.stack.peek();

    // Only one gpfdist entry is allowed per cache.
    ExtensionPoint<Cache> extensionPoint = cache.getExtensionPoint();
    for(Extension<?> extension : extensionPoint.getExtensions()) {
      if(extension instanceof  GpfdistCreation) {
        throw new SAXParseException("Duplicate gpfdist entry.", null);
      }
    }

    extensionPoint.addExtension(gpfdist);
  }
}
