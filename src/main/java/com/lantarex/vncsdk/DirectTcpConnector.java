package com.lantarex.vncsdk;

import com.lantarex.vncsdk.Library.DestroyedObjectException;
import com.lantarex.vncsdk.Library.VncException;

/**
 * Create this class to make direct TCP connections using {@link #connect}.
 */
public final class DirectTcpConnector {
  private native long nativeCreate();
  private native boolean nativeConnect(long ptr, String endpoint, int port, long connectionHandlerPtr);
  private native void nativeDestroy(long ptr);
  private native boolean nativeSetProxySettings(long ptr, boolean useProxy, String proxyAddress);


  /**
   * Create a direct TCP connector.
   * @throws VncException An error occurred.
   */
  public DirectTcpConnector() throws VncException {
    // On failure nativePtr stays 0, so the constructor throws and finalize frees nothing.
    nativePtr = nativeCreate();
    if (getNativePtr() == 0) {
      Library.throwVncException("DirectTcpConnector.<init>()");
    }
  }

  public void destroy() {
      // A second call throws. Zeroing the pointer keeps finalize from freeing the object twice.
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      nativeDestroy(getNativePtr());
      nativePtr = 0;
  }

  /**
   * Connect to the specified host and port.
   * @param host The TCP address to use
   * @param port The TCP port to use.
   * @param connectionHandler The Connection handler to use.
   * @throws VncException An error occurred.
   */
  public void connect(String host, int port, ConnectionHandler connectionHandler) throws VncException {
    // The connector is checked before the handler, so a destroyed connector throws even when the
    // handler is null.
    if (getNativePtr() == 0) throw new DestroyedObjectException();
    if (connectionHandler == null)
      throw new IllegalArgumentException("connectionHandler is a mandatory argument");
    long ptr = connectionHandler.getNativePtr();
    if (ptr == 0) throw new DestroyedObjectException();
      // Host and port are not checked here. Any range check is left to the native call.
      if (!nativeConnect(getNativePtr(), host, port, ptr)) {
        Library.throwVncException("DirectTcpConnector.connect()");
      }
  }

  public void setProxySettings(boolean useProxy, String proxyAddress) throws VncException {
    if (getNativePtr() == 0) throw new DestroyedObjectException();
    // proxyAddress is not checked here, even when useProxy is true.
    if (!nativeSetProxySettings(getNativePtr(), useProxy, proxyAddress)) {
      Library.throwVncException("DirectTcpConnector.setProxySettings()");
    }
  }

  long getNativePtr() {
    return nativePtr;
  }

  /** Used by the native code only */
  long takeNativePtr() {
    // After this, destroy throws and finalize does nothing, so the native connector is no longer
    // freed here.
    long ptr = nativePtr;
    nativePtr = 0;
    return ptr;
  }

  long nativePtr;

  @Override
  protected void finalize() {
    // Frees the native connector only when it was neither destroyed nor taken.
    if (nativePtr != 0) {
      destroy();
    }
  }

  static {
    Library.ensureLoaded();
  }
}
