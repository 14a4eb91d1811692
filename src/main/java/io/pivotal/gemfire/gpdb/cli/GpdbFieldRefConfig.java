package io.pivotal.gemfire.gpdb.cli;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * An id field reference: a field element whose ref attribute names a field of the pdx type.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "field")
public class GpdbFieldRefConfig {

	@XmlAttribute(name = "ref")
	private String ref;
}
