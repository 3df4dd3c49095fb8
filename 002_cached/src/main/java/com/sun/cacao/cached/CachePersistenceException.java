package com.sun.cacao.cached;

/**
 * Reports that a CachePersistenceToolkit could not store, load or delete cached data.
 */
public class CachePersistenceException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception with its message.
   */
  public CachePersistenceException(String message) {
    super(message);
  }
}
