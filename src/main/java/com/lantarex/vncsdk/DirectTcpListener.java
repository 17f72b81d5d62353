package com.lantarex.vncsdk;

import com.lantarex.vncsdk.Library.DestroyedObjectException;
import com.lantarex.vncsdk.Library.VncException;

/**
 * Class to listen for inbound direct TCP connections.
 */
public final class DirectTcpListener {
  public interface Callback {
  /**
   * Called whenever a new connection arrives.
   * @param listener The DirectTcpListener instance that is receiving notifications.
   * @param host The address of the peer.
   * @param port The port used by the connection.
   * @return  <c>true</c>  to accept the connection, <c>false</c> to reject it.
   */
    boolean filterConnection(DirectTcpListener listener, String host, int port);
  }

  /**
   * Constructor to listen for connections.
   * @param port The port to listen on.
   * @param localAddress The local address to listen on.
   * @param connectionHandler The connection handler to use.
   * @param callbacks The implementation of the callbacks to use.
   * @throws VncException An error occurred.
   */
  public DirectTcpListener(int port, String localAddress, ConnectionHandler connectionHandler, Callback callbacks) throws VncException {
    // Only the handler is checked. The port, the local address and the callbacks go to the native
    // side unchecked.
    if (connectionHandler == null)
      throw new IllegalArgumentException("connectionHandler is a mandatory argument");
    long ptr = connectionHandler.getNativePtr();
    // A destroyed handler has pointer 0 and must not reach the native listener.
    if (ptr == 0) throw new DestroyedObjectException();
    // On failure nativePtr stays 0, so the constructor throws and finalize frees nothing.
    nativePtr = nativeCreate(port, localAddress, ptr, callbacks);
    if (getNativePtr() == 0) {
      Library.throwVncException("DirectTcpListener.<init>()");
    }
  }

  public void destroy() {
      // A second call throws, because the pointer is already 0.
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      nativeDestroy(getNativePtr());
      nativePtr = 0;
  }

  private native long nativeCreate(int port, String localAddress, long connectionHandlerPtr, Callback callbacks);
  private native void nativeDestroy(long ptr);

  long getNativePtr() {
    return nativePtr;
  }

  /** Used by the native code only */
  long takeNativePtr() {
    // After this, destroy throws and finalize does nothing, so the listener is no longer freed
    // here.
    long ptr = nativePtr;
    nativePtr = 0;
    return ptr;
  }

  long nativePtr;

  @Override
  protected void finalize() {
    // Frees the native listener only when it was neither destroyed nor taken.
    if (nativePtr != 0) {
      destroy();
    }
  }

  static {
    Library.ensureLoaded();
  }
}
