package com.lantarex.vncsdk;

import com.lantarex.vncsdk.Library.DestroyedObjectException;
import com.lantarex.vncsdk.Library.VncException;

/** Periodically checks if VNC Cloud addresses are online, and informs the host
application of the availability of those addresses using a callback. */
public final class CloudAddressMonitor {
  /** Gets notified when a cloud address becomes either available or unavailable. */
  public interface Callback {

    /**
     * Called when the availability of a {@link CloudAddressMonitor} watched cloud address changes.
     * @param monitor The {@link CloudAddressMonitor} instance asking for notification.
     * @param cloudAddress The VNC Cloud address of which the availability has changed.
     * @param newAvailability The current availability of {@code cloudAddress}.
     */
    void availabilityChanged(CloudAddressMonitor monitor, String cloudAddress, Availability newAvailability);

    /**
     * Called when the monitor has been paused.
     * The monitor can be resumed using {@link CloudAddressMonitor#resume}.
     * @param monitor The {@link CloudAddressMonitor} instance asking for notification.
     */
    void monitorPaused(CloudAddressMonitor monitor);
  }

  /** Describes the availability of a cloud address. */
  public enum Availability {
    /** Indicates the cloud address is currently available. */
    AVAILABLE,
    /** Indicates the cloud address is currently unavailable. */
    UNAVAILABLE,
    /** Indicates the availability of the cloud address is unknown. */
    UNKNOWN_AVAILABILITY
  }

  /**
   * Returns 0 on failure, and the constructor turns that into a VncException.
   */
  private native long nativeCreate(long connectorPtr, String[] cloudAddresses, Callback callback);
  private native void nativeDestroy(long ptr);
  private native void nativePause(long ptr);
  private native void nativeResume(long ptr);
  private native void nativeSetPauseOnConnect(long ptr, boolean pauseOnConnect);

  /**
   * Check the availability of a set of VNC Cloud addresses.
   * @param connector The CloudConnector instance to use to check the VNC Cloud addresses availability status.
   * @param cloudAddresses The list of VNC Cloud addresses to check for availability.
   * @param callback The implementation of the callbacks to use.
   * @throws VncException An error occurred.
   */
  public CloudAddressMonitor(CloudConnector connector, String[] cloudAddresses, Callback callback) throws VncException {
    // Only the connector is checked here. The address list and the callback go to the native side
    // unchecked.
    if (connector == null)
      throw new IllegalArgumentException("connector is a mandatory argument");
    long ptr = connector.getNativePtr();
    // A destroyed connector has pointer 0 and must not be passed on.
    if (ptr == 0) throw new DestroyedObjectException();
    // If creation fails, nativePtr stays 0, so finalize will not call destroy on the half-built
    // object.
    nativePtr = nativeCreate(ptr, cloudAddresses, callback);
    if (getNativePtr() == 0) {
      Library.throwVncException("CloudAddressMonitor.<init>()");
    }
  }

  public void destroy() {
      // A second call throws, because the pointer is already 0.
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      nativeDestroy(getNativePtr());
      // Zeroing the pointer stops later calls and finalize from reaching the freed native object.
      nativePtr = 0;
  }

  /**
   * Pause checking the VNC Cloud addresses availability.
   * The monitor can be resumed using {@link #resume}.
   */
  public void pause() {
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      nativePause(getNativePtr());
  }

  /**
   * Resume checking the VNC Cloud addresses availability.
   */
  public void resume() {
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      nativeResume(getNativePtr());
  }

  /**
   * Whether to pause the monitor after an outgoing connection has been created.
   * @param pauseOnConnect Whether to pause the monitor when it creates an outgoing connection.
   */
  public void setPauseOnConnect(boolean pauseOnConnect) {
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      nativeSetPauseOnConnect(getNativePtr(), pauseOnConnect);
  }

  long getNativePtr() {
    return nativePtr;
  }

  /** Used by the native code only */
  long takeNativePtr() {
    // Hands the native object to the caller. Afterwards destroy throws and finalize does nothing,
    // so this class no longer frees it.
    long ptr = nativePtr;
    nativePtr = 0;
    return ptr;
  }

  /**
   * 0 means creation failed, the object was destroyed, or the pointer was taken. Every public
   * method checks it first.
   */
  long nativePtr;

  @Override
  protected void finalize() {
    // Frees the native object when destroy was never called. It is skipped once the pointer is 0,
    // because destroy would throw.
    if (nativePtr != 0) {
      destroy();
    }
  }

  static {
    // Runs once at class initialisation, before any native method can be called.
    Library.ensureLoaded();
  }
}
