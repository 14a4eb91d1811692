/*
 * Lazily resolves a PDX-backed table type. FieldsProvider is called on this type for the domain
 * class, then the existing PDX definition, then the database. A template PdxInstance is then built
 * with one null-valued field per field, and its PdxType is kept. resolve() takes the update-only
 * database path and drops fields without a column. resolveNUC adds new fields from the database,
 * skipping an ignore list, and then rejects any field still lacking a column. The resolved flag is
 * set only when both pdxType and pdxTemplate exist, and resetResolution clears it so the next call
 * resolves again.
 */
package io.pivotal.gemfire.gpdb.config;

import io.pivotal.gemfire.gpdb.gpfdist.PdxRowProducer;
import io.pivotal.gemfire.gpdb.gpfdist.RowProducer;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.geode.internal.cache.InternalCache;
import org.apache.geode.pdx.PdxInstance;
import org.apache.geode.pdx.PdxInstanceFactory;
import org.apache.geode.pdx.internal.PdxInstanceFactoryImpl;
import org.apache.geode.pdx.internal.PdxInstanceImpl;
import org.apache.geode.pdx.internal.PdxType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TypePdx extends Type<PdxInstance> {
  private static final Logger log = LogManager.getLogger();

  /**
   * Null until initPdxFromFields runs or setPdxType is called; the getResolved* accessors use its
   * nullness to decide whether to resolve.
   */
  public PdxType pdxType;
  protected PdxInstance pdxTemplate;

  private Class<?> domainClass;

  /**
   * Set at the end of a successful synchronizedResolve or by setResolved, and cleared by
   * resetResolution.
   */
  protected boolean resolved;


  public TypePdx(String name, String schema, String table, Id id, Fields fields) {
    super(name, schema, table, id, fields);
  }

  @Override
  public void resolve() {
    // This unlocked early return skips the lock once resolved; synchronizedResolve checks the flag
    // again under the lock.
    if (resolved) return;
    try {
      // Update-only mode with no ignored fields and defaults on; the checked SQLException is
      // rethrown wrapped in a RuntimeException.
      synchronizedResolve(true, Collections.EMPTY_LIST, true); // updateNoCreate=true
    } catch (SQLException sqlException) {
      throw new RuntimeException(sqlException);
    }
  }

  public synchronized void resolveNUC(List<String> ignoreFields, boolean withDefault) throws UnmappedFieldException, SQLException {
    if (resolved) return;
    synchronizedResolve(false, ignoreFields, withDefault);
    // For example, fields id and nickname where only id matched a column gives an exception naming
    // nickname. resolved is already true at this point, so a repeat call returns early without
    // this check.
    List<Field> unmappedFields = fields.getFields().stream().filter(field -> field.getColumn() == null).collect(Collectors.toList());
    if (!unmappedFields.isEmpty()) {
      throw new UnmappedFieldException(unmappedFields, getTable());
    }
  }

  @Override
  public synchronized void resetResolution() {
    resolved = false;
  }

  private synchronized void synchronizedResolve(boolean updateNoCreate, List<String> nucIgnoreFields, boolean withDefault) throws SQLException {
    if (resolved) return;

    // The three sources are consulted in this order; the database mode is chosen below.
    FieldsProvider.setFieldsFromClass(this);
    FieldsProvider.setFieldsFromPdx(this);
    // With no fields from the class or PDX, every column becomes a field. With existing fields and
    // updateNoCreate, only their columns are filled in. Otherwise new fields are added, skipping
    // nucIgnoreFields. The first two modes drop fields left without a column.
    if (fields.hasNoFields()) {
      FieldsProvider.setFieldsFromDB(this, FieldsProvider.DBResolutionSetting.MAP_ALL_FIELDS_FROM_DATABASE, Collections.EMPTY_LIST, withDefault);
      fields.removeFieldsWithoutColumns(); // only create pdx types for fields that actually map to db columns
    } else if (updateNoCreate) {
      FieldsProvider.setFieldsFromDB(this, FieldsProvider.DBResolutionSetting.UPDATE_EXISTING_FIELDS_ONLY, Collections.EMPTY_LIST, withDefault);
      fields.removeFieldsWithoutColumns(); // only create pdx types for fields that actually map to db columns
    } else {
      FieldsProvider.setFieldsFromDB(this, FieldsProvider.DBResolutionSetting.SKIP_EXISTING_FIELDS_CREATE_NEW_FIELDS, nucIgnoreFields, withDefault);
    }

    // TODO How to determine if the user has updated the schema? Currently this method will use what is already defined
    if (pdxType == null) {
      initPdxFromFields();
    }

    // Both pieces must exist to mark the type resolved; otherwise resolved stays false and a later
    // call tries again.
    if (! (pdxType == null || pdxTemplate == null)) {
      if (log.isDebugEnabled()) log.debug("Resolved: {}", this);
      resolved = true;
    } else {
      throw new RuntimeException("Failed to resolve type.");
    }
  }

  public void initPdxFromFields() {
    // Needs a running cache, and every field must be a FieldPdx. Each field is written with a null
    // value of its value class, so the template carries only field names and classes.
    final InternalCache cache = (InternalCache) CacheFactory.getAnyInstance();
    PdxInstanceFactory factory = PdxInstanceFactoryImpl.newCreator(getName(), false, cache);
    for (Field field : fields.getFields()) {
      FieldPdx fieldPdx = (FieldPdx) field;
      final Class<?> valueClass = fieldPdx.getValueClass();
      factory.writeField(field.getName(), null, valueClass);
    }
    pdxTemplate = factory.create();
    // The PdxType is taken from the template itself, so both describe the same fields.
    pdxType = ((PdxInstanceImpl) pdxTemplate).getPdxType();
    log.debug("Set pdx type to {}", pdxType);
  }

  public PdxType getResolvedPdxType() {
    // Resolves on demand only when pdxType is null.
    if (null == pdxType) {
      resolve();
    }
    return pdxType;
  }

  public PdxInstance getResolvedPdxTemplate() {
    // Checks pdxType, not pdxTemplate, so a pdxType set without a template returns a null
    // template.
    if (null == pdxType) {
      resolve();
    }
    return pdxTemplate;
  }

  @Override
  public <K> RowProducer getRowProducer(Region<K,?> region, final UUID operationId) {
    // Unchecked cast: the region's values are treated as PdxInstance.
    return new PdxRowProducer<>((Region<K, PdxInstance>) region, this, operationId);
  }

  public PdxType getPdxType() {
    return pdxType;
  }

  public PdxInstance getPdxTemplate() {
    return pdxTemplate;
  }

  public Class<?> getDomainClass() {
    return domainClass;
  }

  public boolean isResolved() {
    return resolved;
  }

  public void setPdxType(PdxType pdxType) {
    this.pdxType = pdxType;
  }

  public void setPdxTemplate(PdxInstance pdxTemplate) {
    this.pdxTemplate = pdxTemplate;
  }

  public void setDomainClass(Class<?> domainClass) {
    this.domainClass = domainClass;
  }

  public void setResolved(boolean resolved) {
    this.resolved = resolved;
  }
}
