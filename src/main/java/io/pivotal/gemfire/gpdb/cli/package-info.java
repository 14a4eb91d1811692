/**
 * Sets the JAXB namespace for this package's XML bindings, qualifies its elements and binds the
 * gpdb prefix to it.
 */
@XmlSchema(namespace = "http://schema.pivotal.io/gemfire/gpdb", xmlns = @XmlNs(prefix = "gpdb", namespaceURI = "http://schema.pivotal.io/gemfire/gpdb"), elementFormDefault = XmlNsForm.QUALIFIED)
package io.pivotal.gemfire.gpdb.cli;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
