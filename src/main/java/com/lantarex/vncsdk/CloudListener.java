package com.lantarex.vncsdk;

import com.lantarex.vncsdk.Library.DestroyedObjectException;
import com.lantarex.vncsdk.Library.VncException;

/** CloudListener - Use this class to listen for an incoming connection forwarded from the VNC Cloud. */
public final class CloudListener {
  /** Listens to cloud listening events. */
  public interface Callback {
    /**
     * Called when the status of the current listener changes.
     * @param listener The CloudListener instance receiving the notification.
     * @param status The {@link CloudListener.Status} of the current CloudListener instance.
     */
    void listeningStatusChanged(CloudListener listener, Status status);

    /**
     * Called whenever the listener fails to listen.
     * @param listener The CloudListener instance receiving the notification.
     * @param description Description of the failure.
     * @param errCode Code of the failure.
     */
    void listeningFailed(CloudListener listener, String description, int errCode);

    /**
     * Called when the CloudListener receives a new connection.
     * @param listener The CloudListener instance receiving the notification.
     * @param accessCode The peer's cloud address.
     * @return false to reject this connection.
     */
    boolean filterConnection(CloudListener listener, String accessCode);
  }

  /**
   * Reported through Callback.listeningStatusChanged.
   */
  public enum Status {
    /** CloudListener is establishing its listening state. */
    STATUS_SEARCHING,
    /** CloudListener is online and listening. */
    STATUS_ONLINE,
  }

  private native long nativeCreate(String cloudAddress, String licenseKey, long handlerPtr, Callback callback);
  private native void nativeDestroy(long ptr);

  /**
   * Create a CloudListener instance to listen to a VNC Cloud address for incoming connections.
   * @param cloudAddress A VNC Cloud address to listen on.
   * @param licenseKey The second argument passed to the native listener.
   * @param connectionHandler The connection handler to use.
   * @param callback The implementation of the callbacks to use.
   * @throws VncException An error occurred.
   */
  public CloudListener(String cloudAddress, String licenseKey, ConnectionHandler connectionHandler, Callback callback) throws VncException {
    // Only the handler is checked. The address, the key and the callback are passed to the native
    // side unchecked.
    if (connectionHandler == null)
      throw new IllegalArgumentException("connectionHandler is a mandatory argument");
    long ptr = connectionHandler.getNativePtr();
    // A destroyed handler has pointer 0 and must not reach the native listener.
    if (ptr == 0) throw new DestroyedObjectException();
    // On failure nativePtr stays 0, so the constructor throws and finalize frees nothing.
    nativePtr = nativeCreate(cloudAddress, licenseKey, ptr, callback);
    if (getNativePtr() == 0) {
      Library.throwVncException("CloudListener.<init>()");
    }
  }

  public void destroy() {
      // A second call throws, because the pointer is already 0.
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      nativeDestroy(getNativePtr());
      // Zeroing the pointer keeps finalize from freeing the native listener again.
      nativePtr = 0;
  }

  long getNativePtr() {
    return nativePtr;
  }

  /** Used by the native code only */
  long takeNativePtr() {
    // After this, destroy throws and finalize does nothing, so the native listener is no longer
    // freed here.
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
