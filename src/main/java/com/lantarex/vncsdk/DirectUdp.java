package com.lantarex.vncsdk;

/**
 * Holds constants only. It shares 5900 with DirectTcp because TCP and UDP ports are separate.
 */
public final class DirectUdp {
  private DirectUdp() {}

  /** The default port for Direct UDP connections. */
  public static final int DEFAULT_PORT = 5900;
}
