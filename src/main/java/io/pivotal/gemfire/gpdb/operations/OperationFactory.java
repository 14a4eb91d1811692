/*
 * Serializable factory whose single method builds an Operation from a given
 * AbstractOperationConfiguration.
 */
package io.pivotal.gemfire.gpdb.operations;

import io.pivotal.gemfire.gpdb.service.AbstractOperationConfiguration;

import java.io.Serializable;

public interface OperationFactory extends Serializable{
    public Operation createOperation(AbstractOperationConfiguration opConfig);
}
