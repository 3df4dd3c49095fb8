package com.sun.cacao.cached;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered map of attribute names to their caching policies, which can also be read and written
 * as an array of CachingPolicyEntry.
 */
public class AttributeCachingPolicyMap extends LinkedHashMap {

  /**
   * A typed key/value pair of the map.
   */
  public static class CachingPolicyEntry {

    private String key;
    private AttributeCachingPolicy value;

    public CachingPolicyEntry() {
    }

    public CachingPolicyEntry(String key, AttributeCachingPolicy value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    public void setKey(String key) {
      this.key = key;
    }

    public AttributeCachingPolicy getValue() {
      return value;
    }

    public void setValue(AttributeCachingPolicy value) {
      this.value = value;
    }
  }

  public AttributeCachingPolicyMap() {
  }

  /**
   * putAll copies the entries in the source map's iteration order.
   */
  public AttributeCachingPolicyMap(Map map) {
    this();
    putAll(map);
  }

  /**
   * Returns the map as an array of CachingPolicyEntry.
   */
  public CachingPolicyEntry[] getEntries() {
    // The array is sized before iterating and filled in insertion order, since this is a
    // LinkedHashMap.
    CachingPolicyEntry[] retval = new CachingPolicyEntry[size()];

    int index = 0;

    Iterator i = entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry me = (Map.Entry) i.next();
      retval[index] = new CachingPolicyEntry((String) me.getKey(),
          (AttributeCachingPolicy) me.getValue());
      index++;
    }

    return retval;
  }

  /**
   * Sets the map entries from the array of CachingPolicyEntry.
   */
  public void setEntries(CachingPolicyEntry[] entries) {
    // Clearing comes first, so a null array leaves the map empty rather than unchanged.
    clear();

    if (entries == null) {
      return;
    }

    // A null element makes getKey throw NullPointerException. A repeated key keeps the later value
    // but stays in its first position.
    for (int i = 0; i < entries.length; i++) {
      put(entries[i].getKey(), entries[i].getValue());
    }
  }

  public void setEmpty(boolean value) {
    // empty
  }

  public AttributeCachingPolicy getAttributeCachingPolicy(String key) {
    return (AttributeCachingPolicy) this.get(key);
  }
}
