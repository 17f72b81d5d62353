package com.lantarex.vncsdk;

import com.lantarex.vncsdk.Library.DestroyedObjectException;
import com.lantarex.vncsdk.Library.VncException;

/**
 * Java side of a native annotation manager. A native pointer of 0 means the object is gone, and
 * every method then throws DestroyedObjectException.
 */
public abstract class AnnotationManager {
  /** Gets notified when notable changes occurred to a {@link AnnotationManager}. */
  public interface Callback {

    /**
     * Called when the {@link AnnotationManager}'s availability changes.
     * @param component The {@link AnnotationManager} instance on which the change occurred.
     * @param isAvailable Whether or not the {@link AnnotationManager} is currently available.
     */
    void availabilityChanged(AnnotationManager component, boolean isAvailable);
  }

  // the ctor is used by the native code only
  AnnotationManager(){}

  private native boolean nativeClear(long ptr, boolean immediate, long connectionPtr);
  private native void nativeClearAll(long ptr, boolean immediate);
  private native int nativeGetFadeDuration(long ptr);
  private native int nativeGetPenColor(long ptr);
  private native int nativeGetPenSize(long ptr);
  private native int nativeGetPersistDuration(long ptr);
  private native boolean nativeIsAvailable(long ptr);
  private native boolean nativeMovePenTo(long ptr, int x, int y, boolean draw);
  private native boolean nativeSetCallback(long ptr, Callback callback);
  private native void nativeSetFadeDuration(long ptr, int value);
  private native void nativeSetPenColor(long ptr, int value);
  private native void nativeSetPenSize(long ptr, int value);
  private native void nativeSetPersistDuration(long ptr, int value);
  /**
   * Returns 0 once the native object has been destroyed.
   */
  abstract long getNativePtr();

  /**
   * Clears the annotations for the given connection, or for all connections if it is null.
   * @param immediate Indicates whether the annotations should clear immediately or fade if enabled.
   * @param connection An optional connection handle to clear all annotations for.
   * @throws VncException An error occurred.
   */
  public void clear(boolean immediate, Connection connection) throws VncException {
      // A null connection is sent as pointer 0, which means all connections. A destroyed
      // connection also has pointer 0, so it throws here instead of clearing every connection.
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      long connectionPtr = 0;
      if (connection != null) {
        connectionPtr = connection.getNativePtr();
        if (connectionPtr == 0) throw new DestroyedObjectException();
      }
      if (!nativeClear(getNativePtr(), immediate, connectionPtr)) {
        // A false return from the native call becomes a VncException labelled with this method's
        // name.
        Library.throwVncException("AnnotationManager.clear()");
      }
  }

  /**
   * Removes all of the currently on-screen annotations.
   * @param immediate Indicates whether the annotations should clear immediately or fade if enabled.
   */
  public void clearAll(boolean immediate) {
      // Unlike clear, this cannot report a failure, because the native call returns nothing.
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      nativeClearAll(getNativePtr(), immediate);
  }

  /**
   * The duration, in milliseconds, annotations take to fade out after erasing.
   */
  public int getFadeDuration() {
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      return nativeGetFadeDuration(getNativePtr());
  }
  /**
   * The colour of the annotation lines.
   */
  public int getPenColor() {
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      return nativeGetPenColor(getNativePtr());
  }

  /**
   * The size of annotation lines in pixels.
   */
  public int getPenSize() {
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      return nativeGetPenSize(getNativePtr());
  }

  /**
   * The duration, in milliseconds, before an annotation disappears.
   */
  public int getPersistDuration() {
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      return nativeGetPersistDuration(getNativePtr());
  }

  /**
   * Indicates whether or not annotation is available.
   *
   * @return If annotation is currently available, it returns true otherwise false.
   */
  public boolean isAvailable() {
      // Throws when destroyed instead of returning false.
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      return nativeIsAvailable(getNativePtr());
  }

  /**
   * Moves the annotation pen to the given location.
   * @param x The x-coordinate of the new location.
   * @param y The y-coordinate of the new location.
   * @param drawFrom Indicates whether a line should be drawn from the old location to the new one.
   * @throws VncException An error occurred.
   */
  public void movePenTo(int x, int y, boolean drawFrom) throws VncException {
      // Coordinates are not checked here. Passing drawFrom false only moves the pen, so a stroke
      // starts with a false call followed by true calls.
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      if (!nativeMovePenTo(getNativePtr(), x, y, drawFrom)) {
        Library.throwVncException("AnnotationManager.movePenTo()");
      }
  }

  /**
   * Method used to set a callback to be informed of changes in the {@link AnnotationManager}.
   * @param callback The implementation of the callbacks to use.
   * @throws VncException An error occurred.
   */
  public void setCallback(Callback callback) throws VncException {
      // The callback is not checked here before it is passed to the native side.
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      if (!nativeSetCallback(getNativePtr(), callback)) {
        Library.throwVncException("AnnotationManager.setCallback()");
      }
  }

  /**
   * Sets the duration, in milliseconds, annotations take to fade out after erasing.
   * @param fadeDuration The fade duration to use in milliseconds.
   */
  public void setFadeDuration(int fadeDuration) {
      // Negative durations are not rejected here, unlike pen size.
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      nativeSetFadeDuration(getNativePtr(), fadeDuration);
  }

  /**
   * Sets the colour of the annotation lines.
   * @param value The colour to display as an annotation line.
   */
  public void setPenColor(int value) {
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      nativeSetPenColor(getNativePtr(), value);
  }

  /**
   * Sets the size of annotation lines in pixels.
   * @param size The line size in pixels; must not be negative.
   */
  public void setPenSize(int size) {
    if (getNativePtr() == 0) throw new DestroyedObjectException();
    // Rejects negative sizes by testing the sign bit. Example: -1 is 0xFFFFFFFF and is rejected,
    // while 0 and Integer.MAX_VALUE pass.
    if ((size & 0x80000000) != 0) throw new IllegalArgumentException("size out of bounds");
    nativeSetPenSize(getNativePtr(), size);
  }

  /**
   * Sets the duration, in milliseconds, before an annotation disappears.
   * @param persistDuration The persistence duration to use in milliseconds.
   */
  public void setPersistDuration(int persistDuration) {
      // Negative durations are not rejected here.
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      nativeSetPersistDuration(getNativePtr(), persistDuration);
  }

  static {
    // Runs once when the class is initialised, before any instance can reach a native call.
    Library.ensureLoaded();
  }
}
