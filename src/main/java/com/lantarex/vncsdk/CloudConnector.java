package com.lantarex.vncsdk;

import com.lantarex.vncsdk.Library.DestroyedObjectException;
import com.lantarex.vncsdk.Library.VncException;

/** CloudConnector - Use this class to connect to a VNC Cloud address. */
public final class CloudConnector {
  private native long nativeCreate(String cloudAddress, String licenseKey);
  private native boolean nativeConnect(long ptr, String connectAddress, long handlerPtr);
  private native void nativeDestroy(long ptr);
  private native boolean nativeSetRelayBandwidthLimit(long ptr, int bytesPerSecond);
  private native void nativeSetWaitForPeer(long ptr, boolean waitForPeer);

  /**
   * Connects to the given VNC Cloud address.
   * @param cloudAddress The VNC Cloud address to connect to.
   * @param connectionHandler The connection handler to use.
   * @throws VncException An error occurred.
   */
  public void connect(String cloudAddress, ConnectionHandler connectionHandler) throws VncException {
    // The connector is checked before the handler, so a destroyed connector throws even when the
    // handler is null.
    if (getNativePtr() == 0) throw new DestroyedObjectException();
    if (connectionHandler == null)
      throw new IllegalArgumentException("connectionHandler is a mandatory argument");
    long ptr = connectionHandler.getNativePtr();
    // A destroyed handler has pointer 0 and must not be passed to the native connect.
    if (ptr == 0) throw new DestroyedObjectException();
    if (!nativeConnect(getNativePtr(), cloudAddress, ptr)) {
      Library.throwVncException("CloudConnector.connect()");
    }
  }

  public CloudConnector(String licenseKey, String productId) throws VncException {
    // On failure nativePtr stays 0, so the constructor throws and finalize frees nothing.
    nativePtr = nativeCreate(licenseKey, productId);
    if (getNativePtr() == 0) {
      Library.throwVncException("CloudConnector.<init>()");
    }
  }

  public void destroy() {
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      // A second call throws. Zeroing the pointer keeps finalize from freeing the object twice.
      nativeDestroy(getNativePtr());
      nativePtr = 0;
  }

  /**
   * Limits the bandwidth used by session data sent via the VNC Cloud relay.
   * @param bytesPerSec The maximum bandwidth to use for sending session data via the VNC Cloud relay.
   * @throws VncException An error occurred.
   */
  public void setRelayBandwidthLimit(int bytesPerSec) throws VncException {
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      // The limit is not validated here. Any rejection comes only from the native call returning
      // false.
      if (!nativeSetRelayBandwidthLimit(getNativePtr(), bytesPerSec)) {
        Library.throwVncException("CloudConnector.setRelayBandwidthLimit()");
      }
  }

  /**
   * Sets whether outgoing connections wait for the cloud peer.
   */
  public void setWaitForPeer(boolean waitForPeer) {
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      nativeSetWaitForPeer(getNativePtr(), waitForPeer);
  }

  long getNativePtr() {
    return nativePtr;
  }

  /** Used by the native code only */
  long takeNativePtr() {
    // After this, destroy throws and finalize does nothing, so the native object is no longer
    // freed here.
    long ptr = nativePtr;
    nativePtr = 0;
    return ptr;
  }

  long nativePtr;

  @Override
  protected void finalize() {
    // Frees the native object only when it was neither destroyed nor taken.
    if (nativePtr != 0) {
      destroy();
    }
  }

  static {
    Library.ensureLoaded();
  }
}
