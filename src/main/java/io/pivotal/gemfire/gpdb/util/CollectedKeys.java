/*
 * Keeps a static map from an id to a thread-safe list of keys. getKeys creates the list on first
 * use, and removeKeys drops it.
 */
package io.pivotal.gemfire.gpdb.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CollectedKeys {

  final static ConcurrentHashMap<String, CopyOnWriteArrayList<Object>> keys = new ConcurrentHashMap<>();

  public static CopyOnWriteArrayList<Object> getKeys(String id) {
    CopyOnWriteArrayList<Object> keysArrayList = keys.get(id);
    if (null == keysArrayList) {
      keysArrayList = new CopyOnWriteArrayList<>();
      // putIfAbsent settles a race: if another thread stored a list first, that list is returned
      // and the new one is discarded.
      CopyOnWriteArrayList<Object> existingKeys = keys.putIfAbsent(id, keysArrayList);
      if (null != existingKeys) {
        return existingKeys;
      }
    }
    return keysArrayList;
  }

  public static void removeKeys(String id) {
    keys.remove(id);
  }
}
