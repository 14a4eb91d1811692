/*
 * Starts a standalone server cache from gpdb-cache.xml and checks what that XML set up: the store
 * and resolved type of a mapped region, the gpfdist listener, the XML the cache writes back, and
 * an import into an upper-case mapping. Each test builds its own cache and closeCache closes it
 * afterwards, so no cache is shared between tests. The tables the mappings use are created once
 * for the whole class.
 */
package io.pivotal.gemfire.gpdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.pivotal.gemfire.gpdb.config.GpdbStoreManager;
import io.pivotal.gemfire.gpdb.config.Store;
import io.pivotal.gemfire.gpdb.config.Type;
import io.pivotal.gemfire.gpdb.gpfdist.Gpfdist;
import io.pivotal.gemfire.gpdb.service.GpdbService;
import io.pivotal.gemfire.gpdb.service.ImportConfiguration;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.stream.Collectors;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.geode.internal.cache.xmlcache.CacheXmlGenerator;
import org.apache.geode.internal.cache.xmlcache.CacheXmlParser;
import org.apache.geode.pdx.PdxInstance;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A server cache in this JVM, made from a cache.xml in the gpdb namespace.
 */
public class CacheXmlTest {

  private Cache cache;

  @BeforeClass
  public static void createTables() throws Exception {
    // Drops first so a rerun starts from the same rows; xml_people gets one row, pid 7, which the
    // import test reads back.
    GeodeCluster.sql("DROP TABLE IF EXISTS xml_thing, xml_people",
        "CREATE TABLE xml_thing (id integer PRIMARY KEY, name varchar(20), extra text)",
        "CREATE TABLE xml_people (pid bigint PRIMARY KEY, full_name varchar(40), score float8)",
        "INSERT INTO xml_people VALUES (7, 'Ann Lee', 1.5)");
  }

  @After
  public void closeCache() {
    // Null when createCache threw, leaving nothing to close.
    if (cache != null) {
      cache.close();
    }
  }

  @Test
  public void cacheXmlMapsTheRegionStartsGpfdistAndIsGeneratedAgain() throws Exception {
    cache = createCache();

    Store store = GpdbStoreManager.INSTANCE.getStore(cache.getRegion("things"));
    assertNotNull(store);
    Type<?> type = store.getType();
    assertEquals("xml_thing", type.getTable());
    // Fields given in XML are kept and get their column types; columns not named stay out.
    assertEquals("[id:id:int4, label:name:varchar]", fields(type));
    assertEquals("id", type.getResolvedIdFields().get(0).getName());

    Gpfdist gpfdist = Gpfdist.getInstance(false);
    assertTrue(gpfdist.isStarted());
    assertTrue(gpfdist.getPort() > 0);
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + gpfdist.getPort() + "/none").openConnection();
    // Without the gpfdist headers the servlet answers 400.
    assertEquals(400, connection.getResponseCode());

    StringWriter xml = new StringWriter();
    // Writes the running cache back to XML; the checks below look for the gpdb elements and
    // attributes, and the final parse throws, failing the test, if the output cannot be read as
    // cache.xml again.
    CacheXmlGenerator.generate(cache, new PrintWriter(xml), false, false);
    String generated = xml.toString();
    assertTrue(generated, generated.contains("datasource=\"gpdb\" writable-external-table-protocol=\"gpfdist\">"));
    assertTrue(generated, generated.contains("<gpdb:id field=\"id\"/>"));
    assertTrue(generated, generated.contains("<gpdb:field name=\"label\" column=\"name\""));
    assertTrue(generated, generated.contains("port=\"0\" address=\"127.0.0.1\" hostname=\"127.0.0.1\"/>"));
    CacheXmlParser.parse(new ByteArrayInputStream(generated.getBytes("UTF-8")));
  }

  /** Field columns match the table's columns whatever their case in cache.xml. */
  @Test
  public void upperCaseColumnsMapAndImport() throws Exception {
    cache = createCache();
    Region<Object, PdxInstance> region = cache.getRegion("upper");
    // The key field takes type int8 from the bigint pid column, so the imported key is a Long and
    // the lookup must use 7L rather than 7.
    assertEquals("[key:pid:int8, label:full_name:varchar]", fields(GpdbStoreManager.INSTANCE.getStore(region).getType()));
    assertEquals(1, GpdbService.importRegion(ImportConfiguration.builder(region).build()).getImportedCount());
    assertEquals("Ann Lee", region.get(7L).getField("label"));
  }

  /** The resolved fields as name:column:type. */
  private static String fields(Type<?> type) {
    // For example, an id field mapped to column id of type int4 prints as id:id:int4.
    return type.getResolvedFields().getFields().stream().map(f -> f.getName() + ":" + f.getColumn() + ":" + f.getType())
        .collect(Collectors.toList()).toString();
  }

  private Cache createCache() {
    // An mcast-port of 0 and empty locators keep the cache standalone, and cache-xml-file loads
    // the mappings from the test class path.
    return new CacheFactory().set("mcast-port", "0").set("locators", "")
        .set("cache-xml-file", getClass().getResource("/gpdb-cache.xml").getPath()).create();
  }
}
