package com.lantarex.vncsdk;

/**
 * Base class for handlers passed to
 * {@link DirectTcpListener#DirectTcpListener DirectTcpListeners},
 * {@link DirectTcpConnector#connect connecting methods} or
 * {@link CloudListener#CloudListener CloudListeners}.
 */
public abstract class ConnectionHandler {

  /**
   * Package-private constructor, so only classes in this package can subclass it.
   */
  ConnectionHandler() {}

  abstract long getNativePtr();

}
