/*
 * Defines string constants for the XML namespace URI and prefix, and for the element and attribute
 * names of the gpdb store configuration, keyed by the element paths in their comments.
 */
package io.pivotal.gemfire.gpdb.config.xml;

public class GpdbStoreXmlConstants {
  public static final String NAMESPACE_URI = "http://schema.pivotal.io/gemfire/gpdb";
  public static final String PREFIX = "gpdb";
  /** pivotal-gpdb element **/
  public static final String STORE = "store";
  
  /** pivotal-gpdb/store element **/
  public static final String DATASOURCE = "datasource";
  public static final String WRITABLE_EXTERNAL_TABLE_PROTOCOL = "writable-external-table-protocol";
  
  /** pivotal-gpdb/types element **/
  public static final String TYPES = "types";

  /** pivotal-gpdb/store/types/pdx element */
  public static final String PDX = "pdx";
  
  /* type attributes */
  public static final String NAME = "name";
  /**
   * Schema and table join name as the type attributes listed under that heading.
   */
  public static final String SCHEMA = "schema";
  public static final String TABLE = "table";
  
  /* pdx element */
  /** pivotal-gpdb/store/types/pdx/id element */
  public static final String ID = "id";
  
  /** pivotal-gpdb/store/types/pdx/fields element */
  public static final String FIELDS = "fields";

  /** pivotal-gpdb/store/types/pdx/fields/field element */
  public static final String FIELD = "field";

  /**
   * Listed outside both attribute headings, so its element path is not recorded here.
   */
  public static final String REF = "ref";
  /* field attributes */
  public static final String COLUMN = "column";
  /**
   * Class and type follow column as field attributes.
   */
  public static final String CLASS = "class";
  public static final String TYPE = "type";

}
