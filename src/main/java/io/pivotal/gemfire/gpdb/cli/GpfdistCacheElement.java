/*
 * Describes the gpfdist element of the cluster configuration XML, bound by JAXB through its fields
 * with port and idle-timeout attributes. Lombok generates accessors, equality, both constructors
 * and a builder whose defaults match the field initializers.
 */
package io.pivotal.gemfire.gpdb.cli;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.geode.cache.configuration.CacheElement;
import org.apache.geode.cache.configuration.XSDRootElement;

@XmlRootElement(name = "gpfdist")
@XmlAccessorType(XmlAccessType.FIELD)
@XSDRootElement(namespace = "http://schema.pivotal.io/gemfire/gpdb",
        schemaLocation = "http://schema.pivotal.io/gemfire/gpdb/gpdb-4.0.xsd")
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class GpfdistCacheElement extends CacheElement {
    public static final String ID = "gpfdist";
    public static final Long DEFAULT_IDLE_TIMEOUT = 60000L;

    @XmlAttribute(name = "port")
    @Builder.Default
    private String port = "8080:8280";

    @XmlAttribute(name = "idle-timeout")
    @Builder.Default
    private Long idleTimeout = DEFAULT_IDLE_TIMEOUT;

    @Override
    public String getId() {
        return ID;
    }

}
