package io.pivotal.gemfire.gpdb.cli;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The id element of a pdx mapping: one field element with a ref attribute per id field.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "id")
public class GpdbIdConfig {

	@XmlElement(name = "field")
	private List<GpdbFieldRefConfig> fields;
}
