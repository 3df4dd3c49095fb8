package com.sun.cacao.cached;

/**
 * Turns the values, exceptions, notifications and MBeanInfos that the cached connector sends into
 * Strings and back. The implementation is named by the caller in the environment
 * (com.sun.cacao.cached.marshaller.implementation) and is built through a public constructor that
 * takes the MBeanServer it works for.
 */
public interface ObjectMarshaller {

  /**
   * Returns the String form of the object.
   */
  public String encode(Object object) throws Exception;

  /**
   * Returns the object that encode turned into this String.
   */
  public Object decode(String string) throws Exception;
}
