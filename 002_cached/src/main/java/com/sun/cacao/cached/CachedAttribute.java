/*
 * Holds one attribute's cached state: name, type, value, last refresh time, the exception from
 * retrieval, an initialized flag and an opaque handback. toCompositeData and from convert it to
 * and from JMX open data, turning value and exception into strings with a caller-supplied
 * ObjectMarshaller. equals and hashCode compare uninitialized attributes by name and type only,
 * and compare exceptions by class and message.
 */
package com.sun.cacao.cached;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class CachedAttribute implements Serializable {
  private static final long serialVersionUID = 1L;
  public static CompositeType COMPOSITE_TYPE = null;

  public CachedAttribute() {
  }

  /**
   * Copy constructor.
   */
  public CachedAttribute(CachedAttribute orig) {
    // The setters only assign, so the copy shares the value, Date, exception and handback objects
    // with orig rather than duplicating them.
    this.setException(orig.getException());
    this.setHandback(orig.getHandback());
    this.setInitialized(orig.isInitialized());
    this.setLastRefresh(orig.getLastRefresh());
    this.setName(orig.getName());
    this.setType(orig.getType());
    this.setValue(orig.getValue());
  }

  private String name = null;
  private String type = null;
  private Object value = null;
  private Date lastRefresh = null;
  /**
   * Backs both the Exception and Throwable accessors.
   */
  private Exception exception = null; // assume it is serializable
  private boolean initialized = false;

  private Object handback;

  public Date getLastRefresh() {
    return lastRefresh;
  }

  public void setLastRefresh(Date lastRefresh) {
    this.lastRefresh = lastRefresh;
  }

  public Throwable getThrowable() {
    return exception;
  }

  public void setThrowable(Throwable throwable) {
    // The cast means a Throwable that is not an Exception, such as an Error, makes this throw
    // ClassCastException.
    this.exception = (Exception) throwable;
  }

  public Exception getException() {
    return exception;
  }

  public void setException(Exception exception) {
    this.exception = exception;
  }

  public boolean isInitialized() {
    return initialized;
  }

  public void setInitialized(boolean initialized) {
    this.initialized = initialized;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  // Next are methods for converting a CachedAttribute
  // instance into a CompositeData object and vice-versa.

  public CompositeData toCompositeData(CompositeType ct, ObjectMarshaller marshaller) {
    try {
      // Starts from the stored exception; if encoding the value fails, that failure replaces it,
      // so the output carries the encoding error and a null value string.
      Exception e = exception;

      String valueString = null;
      if (value != null) {
        try {
          valueString = marshaller.encode(value);
        } catch (Exception ex) {
          e = ex;
        }
      }

      String exceptionString = null;
      if (e != null) {
        // This exception travels only as its class name, and from rebuilds it using the
        // attribute's name.
        if (e instanceof AttributeNotInitializedException) {
          exceptionString = AttributeNotInitializedException.class.getName();
        } else {
          try {
            exceptionString = marshaller.encode(e);
          } catch (Exception ex) {
            // When the exception cannot be encoded, a descriptive text goes out instead; from will
            // later fail to decode that text and wrap it in a RuntimeException.
            exceptionString = "unable to serialize throwable " + e.getClass().getName() +
                " into String: " + ex;
          }
        }
      }

      // The ct argument is ignored; the item names here must match those listed in the static
      // block.
      return new CompositeDataSupport(COMPOSITE_TYPE, new String[] { "name", "type",
          "value", "lastRefresh", "throwable", "initialized" }, new Object[] { name, type,
          valueString, lastRefresh, exceptionString, new Boolean(initialized) });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static CachedAttribute from(CompositeData cd, ObjectMarshaller marshaller) {
    if (cd == null) {
      return null;
    }

    CachedAttribute cachedAttr = new CachedAttribute();

    cachedAttr.setName((String) cd.get("name"));
    cachedAttr.setType((String) cd.get("type"));

    String throwableString = (String) cd.get("throwable");
    // A null throwable string leaves the exception unset.
    if (throwableString != null) {
      if (throwableString.equals(AttributeNotInitializedException.class.getName())) {
        cachedAttr.setException(new AttributeNotInitializedException(cachedAttr.getName()));
      } else {
        try {
          cachedAttr.setException((Exception) marshaller.decode(throwableString));
        } catch (Exception e) {
          cachedAttr.setException(new RuntimeException("unable to de-serialize throwable: " + throwableString, e));
        }
      }
    }

    String valueString = (String) cd.get("value");
    // The value is decoded after the exception, so a decode failure here overwrites any exception
    // restored above and leaves the value null.
    if (valueString != null) {
      try {
        cachedAttr.setValue(marshaller.decode(valueString));
      } catch (Exception e) {
        cachedAttr.setException(new RuntimeException("unable to de-serialize value: " +
            valueString, e));
      }
    }

    cachedAttr.setLastRefresh((Date) cd.get("lastRefresh"));
    // The initialized item is unboxed directly, so a null there throws.
    cachedAttr.setInitialized(((Boolean) cd.get("initialized")).booleanValue());

    return cachedAttr;
  }

  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final CachedAttribute other = (CachedAttribute) obj;
    // Two uninitialized attributes of the same name and type compare equal whatever their value
    // or exception.
    if (this.isInitialized() != other.isInitialized()) {
      return false;
    }
    if (this.name != other.name && (this.name == null || !this.name.equals(other.name))) {
      return false;
    }
    if (this.type != other.type && (this.type == null || !this.type.equals(other.type))) {
      return false;
    }
    if (!this.isInitialized()) {
      return true;
    }
    // With no exception on either side, values decide. For example, two initialized attributes
    // each holding a distinct new String[]{"a"} compare equal via Arrays.equals, whereas plain
    // equals would compare the array references.
    if (this.exception == null) {
      if (other.exception != null) {
        return false;
      }
      if (this.value != null) {
        // Array values are compared element by element, since equals on
        // arrays only compares references.
        if (this.value instanceof Object[]) {
          if ((other.value != null) && (other.value instanceof Object[])) {
            return Arrays.equals((Object[]) this.value, (Object[]) other.value);
          }
          return false;
        }
        return this.value.equals(other.value);
      }
      if (other.value != null) {
        return false;
      }
    } else {
      if (other.exception == null) {
        return false;
      }
      // check if we get the same exception
      // we can't use equals as exceptions type could be any
      if (!this.exception.getClass().equals(other.exception.getClass())) {
        return false;
      }
      // Messages are compared null-safely: both null or equal strings pass.
      String thisMessage = this.exception.getMessage();
      String otherMessage = other.exception.getMessage();

      if (thisMessage == null) {
        if (otherMessage != null) {
          return false;
        }
      } else {
        if (otherMessage == null) {
          return false;
        }
        if (!thisMessage.equals(otherMessage)) {
          return false;
        }
      }
    }

    return true;
  }

  public int hashCode() {
    int hash = 7;
    hash = 23 * hash + (this.name != null ? this.name.hashCode() : 0);
    hash = 23 * hash + (this.type != null ? this.type.hashCode() : 0);
    // Only what equals compares: name and type alone when uninitialized, then exception class
    // and message when there is an exception, the value otherwise, with Object[] values by
    // their elements.
    if (!this.initialized) {
      return hash;
    }
    if (this.exception == null) {
      hash = 23 * hash + (this.value instanceof Object[] ? Arrays.hashCode((Object[]) this.value)
          : this.value != null ? this.value.hashCode() : 0);
    } else {
      // Class hash and message hash are summed before mixing, matching equals, which compares
      // exactly these two.
      hash = 23 * hash + this.exception.getClass().hashCode()
          + (this.exception.getMessage() != null ? this.exception.getMessage().hashCode() : 0);
    }
    return hash;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();

    buf.append("CachedAttribute: name=").append(this.getName());
    buf.append(", type=").append(this.getType());
    // Prints the value only when there is no exception, and the exception otherwise.
    if (this.getException() == null) {
      buf.append(", value=").append(this.getValue());
    } else {
      buf.append(", exception=").append(this.getException());
    }
    buf.append(", lastRefresh=").append(this.getLastRefresh());
    buf.append(", isInitialized=").append(this.isInitialized());

    return buf.toString();
  }

  public void setHandback(Object handback) {
    this.handback = handback;
  }

  public Object getHandback() {
    return this.handback;
  }

  static {
    // The static block must stay below the COMPOSITE_TYPE declaration, since static initializers
    // run in textual order and its "= null" would otherwise overwrite the built type; a swallowed
    // OpenDataException leaves it null.
    try {
      COMPOSITE_TYPE = new CompositeType(CachedAttribute.class.getName(), // use class name
          "Composite type representing the CachedAttribute class", // description
          new String[] { "name", "type", "value", "lastRefresh", "throwable", "initialized" }, // item names
          new String[] { "Attribute's name", "Attribute's type",
              "Attribute's value (serialized in a String format)", "Last refresh timestamp",
              "Exception caught when retrieving attribute (serialized in a String format)",
              "Determines if cached value for the attribute has been initialized" }, // item descriptions
          new OpenType[] { SimpleType.STRING, SimpleType.STRING, SimpleType.STRING,
              SimpleType.DATE, SimpleType.STRING, SimpleType.BOOLEAN // item types
          });
    } catch (OpenDataException ex) {
    }
  }
}
