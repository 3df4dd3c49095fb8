/*
 * Holds one attribute's caching settings as a serializable bean and converts them to and from JMX
 * open data. The settings are whether it is cached, the refresh interval and whether refresh is
 * active, the init policy and interval, whether reads block, persistence, connection-loss
 * handling, and retry count and interval. The static block builds COMPOSITE_TYPE with ten items.
 * toCompositeData fills those ten keys in the same order, and from reads them back while
 * tolerating absence of cached, retryCount, retryInterval and onConnectionLoss. equals and
 * hashCode cover exactly these ten fields, so the refresh policy, default value, caching level and
 * name accessors, which store nothing, never affect equality.
 */
package com.sun.cacao.cached;

import java.io.Serializable;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class AttributeCachingPolicy implements Serializable {
  private static final long serialVersionUID = 1L;

  public static final String CACHING_LEVEL_FULL = "full";
  public static final String CACHING_LEVEL_OFFLINE = "offline";

  public static final String INIT_POLICY_NONE = "none";
  public static final String INIT_POLICY_FIXED = "fixed";
  public static final String INIT_POLICY_RANDOM = "random";
  public static final String INIT_POLICY_LAZY = "lazy";
  public static final String ATTRIBUTE_MBEAN_POLICY = "MBEAN_POLICY";

  public static final String ON_CONNECTION_LOSS_PRESERVE = "preserve";
  public static final String ON_CONNECTION_LOSS_UNREGISTER = "unregister";

  public static final String REFRESH_POLICY_NONE = "none";
  public static final String REFRESH_POLICY_RELATIVE = "relative";
  public static final String REFRESH_POLICY_ABSOLUTE = "absolute";

  public static final int DEFAULT_REFRESH_INTERVAL = 60000;

  /**
   * Public and not final; it is assigned by the static block below, and stays null if that block's
   * CompositeType constructor throws, because the OpenDataException is swallowed there.
   */
  public static CompositeType COMPOSITE_TYPE = null;

  /**
   * These ten strings are the item names of COMPOSITE_TYPE and the keys written by toCompositeData
   * and read by from, so renaming one changes the open data format on both sides.
   */
  private static final String CACHED_KEY = "cached";
  private static final String REFRESH_INTERVAL_KEY = "refreshInterval";
  private static final String REFRESH_ACTIVATED_KEY = "refreshActivated";
  private static final String INIT_POLICY_KEY = "initPolicy";
  private static final String INIT_INTERVAL_KEY = "initInterval";
  private static final String BLOCKED_KEY = "blocked";
  private static final String PERSISTENT_KEY = "persistent";
  private static final String ON_CONNECTION_LOSS_KEY = "onConnectionLoss";
  private static final String RETRY_COUNT_KEY = "retryCount";
  private static final String RETRY_INTERVAL_KEY = "retryInterval";

  /**
   * These initial values are what from keeps for optional keys missing from the CompositeData:
   * cached true, retryCount 0, retryInterval -1 and onConnectionLoss preserve.
   */
  private boolean cached = true;
  private int refreshInterval = 0;
  private String initPolicy = INIT_POLICY_NONE;
  private int initInterval = 0;
  private boolean refreshActivated = true;
  private boolean blocked = true;
  private boolean persistent = false;
  private String onConnectionLoss = ON_CONNECTION_LOSS_PRESERVE;
  private int retryCount = 0;
  private int retryInterval = -1;

  static {
    try {
      // The names, descriptions and types arrays are matched by position, so the second name
      // refreshInterval pairs with the second type INTEGER; a reorder must be applied to all three
      // arrays.
      COMPOSITE_TYPE = new CompositeType(AttributeCachingPolicy.class.getName(), // use class name
          "Composite type representing the AttributeCachingPolicy class", // description
          new String[] { CACHED_KEY, // item names
              REFRESH_INTERVAL_KEY, REFRESH_ACTIVATED_KEY, INIT_POLICY_KEY, INIT_INTERVAL_KEY,
              BLOCKED_KEY, PERSISTENT_KEY, ON_CONNECTION_LOSS_KEY, RETRY_COUNT_KEY,
              RETRY_INTERVAL_KEY }, new String[] { "whether or not this attribute is cached", // item descriptions
              "polling interval to refresh attribute's value",
              "whether or not the refresh polling is activated",
              "init policy to apply for first initialization", "init interval",
              "whether or not a get on this attribute should be blocked until we get the attribute's value",
              "whether or not the attribute is persistent",
              "whether or not the client cached mbean should be unregistered on connection loss",
              "how many times we should retry to get the attribute value if first time initialization fails",
              "how long we should wait in milliseconds before retrying to get the attribute value" },
          new OpenType[] { SimpleType.BOOLEAN, SimpleType.INTEGER, SimpleType.BOOLEAN,
              SimpleType.STRING, SimpleType.INTEGER, SimpleType.BOOLEAN, SimpleType.BOOLEAN,
              SimpleType.STRING, SimpleType.INTEGER, SimpleType.INTEGER // item types
          });
    } catch (OpenDataException ex) {
    }
  }

  public AttributeCachingPolicy() {

  }

  public String toString() {
    return "[cached=" + cached + ", refreshInterval=" + refreshInterval + ", refreshActivated=" +
        refreshActivated + ", initPolicy=" + initPolicy + ", initInterval=" + initInterval +
        ", retryCount=" + retryCount + ", retryInterval=" + retryInterval + ", blocked=" + blocked +
        ", persistent=" + persistent + ", onConnectionLoss=" + onConnectionLoss + "]";

  }

  public boolean isCached() {
    return cached;
  }

  public String getRefreshPolicy() {
    return null;
  }

  public int getRefreshInterval() {
    return refreshInterval;
  }

  public String getInitPolicy() {
    return initPolicy;
  }

  public int getInitInterval() {
    return initInterval;
  }

  public int getRetryCount() {
    return retryCount;
  }

  public int getRetryInterval() {
    return retryInterval;
  }

  public boolean isRefreshActivated() {
    return refreshActivated;
  }

  public boolean isBlocked() {
    return blocked;
  }

  public String getDefaultValue() {
    return null;
  }

  public boolean isPersistent() {
    return persistent;
  }

  public String getOnConnectionLoss() {
    return onConnectionLoss;
  }

  public void setCached(boolean cached) {
    this.cached = cached;
  }

  public void setRefreshPolicy(String refreshPolicy) {
    // do nothing
  }

  public void setRefreshInterval(int refreshInterval) {
    this.refreshInterval = refreshInterval;
  }

  public void setInitPolicy(String initPolicy) {
    this.initPolicy = initPolicy;
  }

  public void setInitInterval(int initInterval) {
    this.initInterval = initInterval;
  }

  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }

  public void setRetryInterval(int retryInterval) {
    this.retryInterval = retryInterval;
  }

  public void setRefreshActivated(boolean refreshActivated) {
    this.refreshActivated = refreshActivated;
  }

  public void setBlocked(boolean blocked) {
    this.blocked = blocked;
  }

  public void setDefaultValue(String defaultValue) {
    // do nothing
  }

  public void setPersistent(boolean persistent) {
    this.persistent = persistent;
  }

  public void setOnConnectionLoss(String onConnectionLoss) {
    // A null argument falls back to preserve, so this setter never leaves the field null; from
    // only calls it when the key is present.
    if (onConnectionLoss == null) {
      this.onConnectionLoss = ON_CONNECTION_LOSS_PRESERVE;
    } else {
      this.onConnectionLoss = onConnectionLoss;
    }
  }

  public String getCachingLevel() {
    return null;
  }

  public void setCachingLevel(String cachingLevel) {
    // do nothing
  }

  public String getName() {
    return null;
  }

  public void setName(String name) {
    // do nothing;
  }

  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final AttributeCachingPolicy other = (AttributeCachingPolicy) obj;
    if (this.cached != other.cached) {
      return false;
    }
    if (this.refreshInterval != other.refreshInterval) {
      return false;
    }
    if (this.initInterval != other.initInterval) {
      return false;
    }
    if (this.retryCount != other.retryCount) {
      return false;
    }
    if (this.retryInterval != other.retryInterval) {
      return false;
    }
    if (this.refreshActivated != other.refreshActivated) {
      return false;
    }
    if (this.blocked != other.blocked) {
      return false;
    }
    if (this.persistent != other.persistent) {
      return false;
    }
    // Null-safe string comparison: the same reference, including both null, passes, otherwise
    // String.equals decides; a null here against a non-null there returns false.
    if (this.onConnectionLoss != other.onConnectionLoss &&
        (this.onConnectionLoss == null || !this.onConnectionLoss.equals(other.onConnectionLoss))) {
      return false;
    }
    if (this.initPolicy != other.initPolicy &&
        (this.initPolicy == null || !this.initPolicy.equals(other.initPolicy))) {
      return false;
    }
    return true;
  }

  public int hashCode() {
    // Mixes the same ten fields that equals compares, each step multiplying by 59, so policies
    // that are equal always hash equally.
    int hash = 3;
    hash = 59 * hash + (this.cached ? 1 : 0);
    hash = 59 * hash + this.refreshInterval;
    hash = 59 * hash + this.initInterval;
    hash = 59 * hash + this.retryCount;
    hash = 59 * hash + this.retryInterval;
    hash = 59 * hash + (this.refreshActivated ? 1 : 0);
    hash = 59 * hash + (this.blocked ? 1 : 0);
    hash = 59 * hash + (this.persistent ? 1 : 0);
    hash = 59 * hash + (this.onConnectionLoss != null ? this.onConnectionLoss.hashCode() : 0);
    hash = 59 * hash + (this.initPolicy != null ? this.initPolicy.hashCode() : 0);
    return hash;
  }

  /**
   * Converts the AttributeCachingPolicy instance into a CompositeData object instance.
   */
  public CompositeData toCompositeData(CompositeType ct) {
    try {
      // The ct argument is not used; the data is always built against COMPOSITE_TYPE. Primitives
      // are boxed, and the values array must follow the key array position by position, or
      // CompositeDataSupport rejects the type mismatch with an OpenDataException that is rethrown
      // unchecked.
      return new CompositeDataSupport(COMPOSITE_TYPE, new String[] { CACHED_KEY,
          REFRESH_INTERVAL_KEY, REFRESH_ACTIVATED_KEY, INIT_POLICY_KEY, INIT_INTERVAL_KEY,
          BLOCKED_KEY, PERSISTENT_KEY, ON_CONNECTION_LOSS_KEY, RETRY_COUNT_KEY,
          RETRY_INTERVAL_KEY }, new Object[] { // values
              new Boolean(cached), new Integer(refreshInterval),
              new Boolean(refreshActivated), initPolicy, new Integer(initInterval),
              new Boolean(blocked), new Boolean(persistent), onConnectionLoss,
              new Integer(retryCount), new Integer(retryInterval) });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Converts a CompositeData object instance into a AttributeCachingPolicy instance.
   */
  public static AttributeCachingPolicy from(CompositeData cd) {
    // A null input gives a null policy rather than a default one.
    if (cd == null) {
      return null;
    }

    AttributeCachingPolicy attrPolicy = new AttributeCachingPolicy();

    // Optional keys are checked with containsKey, so data built from a CompositeType lacking them
    // keeps the field defaults.
    if (cd.containsKey(CACHED_KEY)) {
      Boolean cached = (Boolean) cd.get(CACHED_KEY);
      attrPolicy.setCached(cached.booleanValue());
    }

    // refreshInterval, refreshActivated, initPolicy, initInterval, blocked and persistent are read
    // without a check and unboxed directly, so data lacking one of them, or holding null for a
    // primitive, fails here.
    attrPolicy.setRefreshInterval(((Integer) cd.get(REFRESH_INTERVAL_KEY)).intValue());
    attrPolicy.setRefreshActivated(((Boolean) cd.get(REFRESH_ACTIVATED_KEY)).booleanValue());
    attrPolicy.setInitPolicy(((String) cd.get(INIT_POLICY_KEY)));
    attrPolicy.setInitInterval(((Integer) cd.get(INIT_INTERVAL_KEY)).intValue());
    if (cd.containsKey(RETRY_COUNT_KEY)) {
      attrPolicy.setRetryCount(((Integer) cd.get(RETRY_COUNT_KEY)).intValue());
    }
    if (cd.containsKey(RETRY_INTERVAL_KEY)) {
      attrPolicy.setRetryInterval(((Integer) cd.get(RETRY_INTERVAL_KEY)).intValue());
    }
    attrPolicy.setBlocked(((Boolean) cd.get(BLOCKED_KEY)).booleanValue());
    attrPolicy.setPersistent(((Boolean) cd.get(PERSISTENT_KEY)).booleanValue());

    if (cd.containsKey(ON_CONNECTION_LOSS_KEY)) {
      attrPolicy.setOnConnectionLoss(((String) cd.get(ON_CONNECTION_LOSS_KEY)));
    }

    return attrPolicy;
  }
}
