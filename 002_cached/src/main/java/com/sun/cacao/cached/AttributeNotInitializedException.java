package com.sun.cacao.cached;

/**
 * Held by a cached attribute whose value has not been read yet.
 */
public class AttributeNotInitializedException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception for the named attribute.
   */
  public AttributeNotInitializedException(String attributeName) {
    super("attribute " + attributeName + " is not initialized yet");
  }
}
