/*
 * Holds the settings of a gpdb store XML entry and acts as a Geode region extension. These
 * settings are the datasource JNDI name, the writable external table protocol, schema, table, id
 * fields, fields and type creation. Before the region exists, beforeCreate registers a one-shot
 * listener that attaches a GpdbStoreCreationProfile built from the schema, table, id fields and
 * fields. onCreate then attaches this object to the region and looks up the DataSource over JNDI.
 * It builds the Type and Store, registers the Store with GpdbStoreManager and ensures the GPDB
 * functions are registered. getXmlGenerator lets the same object be written back to cache.xml.
 */
package io.pivotal.gemfire.gpdb.config.xml;

import io.pivotal.gemfire.gpdb.config.ExternalTableProtocol;
import io.pivotal.gemfire.gpdb.config.Fields;
import io.pivotal.gemfire.gpdb.config.GpdbStoreCreationProfile;
import io.pivotal.gemfire.gpdb.config.GpdbStoreManager;
import io.pivotal.gemfire.gpdb.config.Store;
import io.pivotal.gemfire.gpdb.config.Type;
import io.pivotal.gemfire.gpdb.functions.CancelOperationFunction;
import io.pivotal.gemfire.gpdb.functions.CollectKeysFunction;
import io.pivotal.gemfire.gpdb.functions.CreateRowConsumerResourceFunction;
import io.pivotal.gemfire.gpdb.functions.CreateRowProducerResourceFunction;
import io.pivotal.gemfire.gpdb.functions.DeleteCollectedKeysFunction;
import io.pivotal.gemfire.gpdb.functions.ExportOperationFunction;
import io.pivotal.gemfire.gpdb.functions.ImportOperationFunction;
import io.pivotal.gemfire.gpdb.functions.ListOperationsFunction;
import io.pivotal.gemfire.gpdb.functions.OperationFunction;
import io.pivotal.gemfire.gpdb.functions.RemoveRowConsumerResourceFunction;
import io.pivotal.gemfire.gpdb.functions.RemoveRowProducerResourceFunction;
import io.pivotal.gemfire.gpdb.functions.RowProducerResourceRowCountFunction;
import io.pivotal.gemfire.gpdb.gpfdist.StartStatsDumperFunction;

import java.util.Collection;
import java.util.HashSet;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import lombok.NonNull;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionAttributes;
import org.apache.geode.cache.execute.FunctionService;
import org.apache.geode.internal.cache.GemFireCacheImpl;
import org.apache.geode.internal.cache.InternalRegionArguments;
import org.apache.geode.internal.cache.RegionListener;
import org.apache.geode.internal.cache.extension.Extensible;
import org.apache.geode.internal.cache.extension.Extension;
import org.apache.geode.internal.cache.extension.ExtensionPoint;
import org.apache.geode.internal.cache.xmlcache.CacheXml;
import org.apache.geode.internal.cache.xmlcache.XmlGenerator;
import org.apache.geode.internal.jndi.JNDIInvoker;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * Provides parsing of XML {@code <gpdb>} entry.
 */
public class GpdbStoreCreation implements Extension<Region<?, ?>> {
  private static final Logger log = LogManager.getLogger();

  @NonNull private ExternalTableProtocol writableExternalTableProtocol;
  @NonNull private String datasource;
  private TypeCreation typeCreation;
  private String schemaName = null;
  private String tableName = null;
  /**
   * A HashSet, so duplicate ids collapse and iteration order, which decides the generated XML
   * order, is not insertion order.
   */
  private HashSet<String> idFields = new HashSet<>();
  private Fields fields;

  public String getSchemaName() { return schemaName; }

  public void setSchemaName(String schemaName) { this.schemaName = schemaName; }

  public String getTableName() { return tableName; }

  public void setTableName(String tableName) { this.tableName = tableName; }

  public HashSet<String> getIdFields() { return idFields; }

  /**
   * Replaces the contents of the existing set rather than the set itself; a null collection makes
   * addAll throw NullPointerException.
   */
  public void setIdFields(Collection<String> idFields) {
    this.idFields.clear();
    this.idFields.addAll(idFields);
  }

  public Fields getFields() {
    return fields;
  }

  /**
   * Parser constructor. Schema, table, id fields, fields and type creation stay unset until their
   * setters are called.
   */
  public GpdbStoreCreation(Attributes attributes) {
    setDatasource(attributes.getValue("datasource"));
    setWritableExternalTableProtocol(CacheXml.getEnum(attributes,
       "writable-external-table-protocol", ExternalTableProtocol.class));
  }

  public void setFields(Fields fields) {
    this.fields = fields;
  }

  public void setWritableExternalTableProtocol(ExternalTableProtocol writableExternalTableProtocol) {
    this.writableExternalTableProtocol = writableExternalTableProtocol;
  }

  public ExternalTableProtocol getWritableExternalTableProtocol() {
    return writableExternalTableProtocol;
  }

  public void setDatasource(String datasource) {
    this.datasource = datasource;
  }

  public String getDatasource() {
    return datasource;
  }

  public void setTypeCreation(TypeCreation typeCreation) {
    this.typeCreation = typeCreation;
  }

  public TypeCreation getTypeCreation() {
    return typeCreation;
  }

  /**
   * @return {@inheritDoc}
   */
  @Override
  public XmlGenerator<Region<?, ?>> getXmlGenerator() {
    // A fresh generator per call reads this object's current state when it generates.
    return new GpdbStoreXmlGenerator(this);
  }


  /**
   * @param extensible {@inheritDoc} Ignored.
   * @param cache {@inheritDoc}
   */
  @Override
  public void beforeCreate(Extensible<Region<?, ?>> extensible, final Cache cache) {
    /*
     * Registers a one-shot RegionListener that adds the store profile to the InternalRegionArguments
     * of the next region created, then removes itself.
     */
    final GemFireCacheImpl gemFireCache = (GemFireCacheImpl) cache;
    // The profile is built when the next region is actually created, so it reflects the schema,
    // table, id fields and fields at that moment, not at registration.
    gemFireCache.addRegionListener(new RegionListener() {
      @Override
      public RegionAttributes beforeCreate(Region parent, String regionName, RegionAttributes regionAttributes,
                                           InternalRegionArguments internalRegionArguments) {
        // Attach the store profile to the region's creation arguments.
        internalRegionArguments.addCacheServiceProfile(new GpdbStoreCreationProfile(getSchemaName(), getTableName(), getIdFields(), fields));
        // Region attributes pass through unchanged.
        return regionAttributes;
      }
      @Override
      public void afterCreate(Region region) {
        // Removing the listener after the first region limits the profile to that single region.
        gemFireCache.removeRegionListener(this);
      }
    });
  }

  /**
   * @param source {@inheritDoc}
   * @param target {@inheritDoc}
   */
  @Override
  public void onCreate(Extensible<Region<?, ?>> source, Extensible<Region<?, ?>> target) {
    ExtensionPoint<Region<?, ?>> extensionPoint = target.getExtensionPoint();
    Region<?, ?> region = extensionPoint.getTarget();

    // The extension is added before the lookups below, so it stays attached even if a later step
    // throws.
    extensionPoint.addExtension(this); // keep a reference attached to the Region (for subsequent XML Generation)

    Context ctx = JNDIInvoker.getJNDIContext();
    DataSource dataSource;
    try {
      // The name is prefixed with "java:/", e.g. datasource "gpdb" becomes "java:/gpdb". A
      // NamingException aborts creation before any Store is added.
      dataSource = (DataSource) ctx.lookup("java:/" + getDatasource());
    } catch (NamingException e) {
      throw new RuntimeException(e);
    }

    // typeCreation must have been set by the parser; a null value fails here with
    // NullPointerException.
    Type type = typeCreation.toType();
    Store store = new Store(region, dataSource, type);
    store.setWritableExternalTableProtocol(getWritableExternalTableProtocol());
    // The Store becomes visible through the GpdbStoreManager singleton.
    GpdbStoreManager.INSTANCE.addStore(store);

    // Runs for every store created, relying on the registration checks to avoid duplicates.
    registerFunctions();
  }

  /**
   * Each function is registered only if its ID is not yet known, so repeated calls across many
   * stores register each function once.
   */
  public static void registerFunctions() {
    if ( ! FunctionService.isRegistered(OperationFunction.ID) ) {
      FunctionService.registerFunction(new OperationFunction());
    }
    if ( ! FunctionService.isRegistered(ImportOperationFunction.ID) ) {
      FunctionService.registerFunction(new ImportOperationFunction());
    }
    if ( ! FunctionService.isRegistered(ExportOperationFunction.ID) ) {
      FunctionService.registerFunction(new ExportOperationFunction());
    }
    if ( ! FunctionService.isRegistered(CreateRowProducerResourceFunction.ID) ) {
      FunctionService.registerFunction(new CreateRowProducerResourceFunction());
    }
    if ( ! FunctionService.isRegistered(RemoveRowProducerResourceFunction.ID) ) {
      FunctionService.registerFunction(new RemoveRowProducerResourceFunction());
    }
    if ( ! FunctionService.isRegistered(RowProducerResourceRowCountFunction.ID) ) {
      FunctionService.registerFunction(new RowProducerResourceRowCountFunction());
    }
    if ( ! FunctionService.isRegistered(CreateRowConsumerResourceFunction.ID) ) {
      FunctionService.registerFunction(new CreateRowConsumerResourceFunction());
    }
    if ( ! FunctionService.isRegistered(RemoveRowConsumerResourceFunction.ID) ) {
      FunctionService.registerFunction(new RemoveRowConsumerResourceFunction());
    }
    if ( ! FunctionService.isRegistered(ListOperationsFunction.ID) ) {
      FunctionService.registerFunction(new ListOperationsFunction());
    }
    if ( ! FunctionService.isRegistered(CancelOperationFunction.ID) ) {
      FunctionService.registerFunction(new CancelOperationFunction());
    }
    if ( ! FunctionService.isRegistered(CollectKeysFunction.ID) ) {
      FunctionService.registerFunction(new CollectKeysFunction());
    }
    if ( ! FunctionService.isRegistered(DeleteCollectedKeysFunction.ID) ) {
      FunctionService.registerFunction(new DeleteCollectedKeysFunction());
    }
    if ( ! FunctionService.isRegistered(StartStatsDumperFunction.ID) ) {
      FunctionService.registerFunction(new StartStatsDumperFunction());
    }
  }

  public GpdbStoreCreation(@NonNull ExternalTableProtocol writableExternalTableProtocol, @NonNull String datasource) {
    this.writableExternalTableProtocol = writableExternalTableProtocol;
    this.datasource = datasource;
  }
}
