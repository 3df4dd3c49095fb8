/*
 * Carries one cached attribute record for CachePersistenceToolkit. The record holds the connection
 * ID, the MBean's ObjectName, a class name, the attribute name and type, its value, the last
 * refresh time, the exception from retrieval and an opaque handback. The full constructor routes
 * every argument through the setters, storing timeStamp as lastRefresh.
 */
package com.sun.cacao.cached;

import java.util.Date;

import javax.management.ObjectName;

public class CachedAttributeDataObject {
  private String connectionID;
  private ObjectName objectName;
  private String className;
  private String attribute;
  private String type;
  private Object value;
  private Date lastRefresh;
  private Throwable throwable;
  private Exception exception;
  private Object handback;

  public CachedAttributeDataObject() {
  }

  public CachedAttributeDataObject(String connectionID, ObjectName objectName, String className,
      String attribute, String type, Object value, Date timeStamp, Exception exception,
      Object handback) {
    setConnectionID(connectionID);
    setObjectName(objectName);
    setClassName(className);
    setAttribute(attribute);
    setType(type);
    setValue(value);
    setLastRefresh(timeStamp);
    setException(exception);
    setHandback(handback);
  }

  public ObjectName getObjectName() {
    return this.objectName;
  }

  public String getAttribute() {
    return this.attribute;
  }

  public String getType() {
    return this.type;
  }

  public Object getValue() {
    return this.value;
  }

  public Date getLastRefresh() {
    return this.lastRefresh;
  }

  public Exception getException() {
    return this.exception;
  }

  /**
   * Returns the exception field, so getException and getThrowable always give the same object.
   */
  public Throwable getThrowable() {
    return this.exception;
  }

  public String getConnectionID() {
    return connectionID;
  }

  public void setConnectionID(String connectionID) {
    this.connectionID = connectionID;
  }

  public void setObjectName(ObjectName objectName) {
    this.objectName = objectName;
  }

  public void setAttribute(String attribute) {
    this.attribute = attribute;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public void setLastRefresh(Date lastRefresh) {
    this.lastRefresh = lastRefresh;
  }

  public void setException(Exception exception) {
    this.exception = exception;
  }

  public void setThrowable(Throwable throwable) {
    // The cast means a Throwable that is not an Exception, such as an Error, makes this throw
    // ClassCastException.
    this.exception = (Exception) throwable;
  }

  public String getClassName() {
    return this.className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public Object getHandback() {
    return handback;
  }

  public void setHandback(Object handback) {
    this.handback = handback;
  }
}
