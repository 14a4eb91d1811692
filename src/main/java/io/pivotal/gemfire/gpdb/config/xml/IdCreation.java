/*
 * Collects the names of the fields that make up an id, from a field attribute, field ref children
 * or a ready list, and turns them into an Id.
 */
package io.pivotal.gemfire.gpdb.config.xml;

import io.pivotal.gemfire.gpdb.config.Id;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class IdCreation {
  private final ArrayList<String> fields = new ArrayList<>();

  public IdCreation(List<String> ids) {
    if (ids != null) {
      this.fields.addAll(ids);
    }
  }

  public IdCreation(Attributes atts) {
    if(null != atts.getValue("field")) {
      this.fields.add(atts.getValue("field"));
    }
  }

  public void addFieldRef(Attributes atts) {
    if(null != atts.getValue("ref")) {
      this.fields.add(atts.getValue("ref"));
    }
  }

  /**
   * Trims spare list capacity before the list is passed to Id.
   */
  public Id toId() {
    this.fields.trimToSize();

    return new Id(this.fields);
  }
}
