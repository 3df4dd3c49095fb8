/*
 * Holds compile-time version and build constants for this package; the class cannot be
 * instantiated.
 */
package com.sun.management.services.common;

final class ConsoleVersion {
  private ConsoleVersion()   {   }
  
  static final int major = 3;
  static final int minor = 1;
  static final int micro = 0;
  static final String releaseType = "";
  /**
   * A literal, not built from the major and minor fields.
   */
  static final String fullVersion = "3.1";
  static final String productName = "Sun Java(tm) Web Console";
  static final String buildDate = "06/02/09";
}
