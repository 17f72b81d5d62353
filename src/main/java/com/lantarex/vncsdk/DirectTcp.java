package com.lantarex.vncsdk;

/**
 * Holds constants only. The private constructor prevents instances.
 */
public final class DirectTcp {
  private DirectTcp() {}

  /** The default port for Direct TCP connections. */
  public static final int DEFAULT_PORT = 5900;
}
