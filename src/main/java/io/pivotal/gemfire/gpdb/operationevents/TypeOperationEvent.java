package io.pivotal.gemfire.gpdb.operationevents;

import io.pivotal.gemfire.gpdb.config.Type;

import java.util.UUID;

import org.apache.geode.cache.Region;

/**
 * The TypeOperationEvent describes an event fired immediately before or after
 * a type is exported/imported.
 */
public class TypeOperationEvent extends OperationEvent {

  private transient Type<?> type;

  public TypeOperationEvent(UUID operationId, Region region, String txId, Type<?> type) {
    super(operationId, region, txId);
    this.type = type;
  }

  /**
   * Gets the type being exported/imported.
   */
  public Type<?> getType() {
    return type;
  }

}
