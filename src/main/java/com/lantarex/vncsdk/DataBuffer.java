package com.lantarex.vncsdk;

import com.lantarex.vncsdk.Library.DestroyedObjectException;
import com.lantarex.vncsdk.Library.VncException;

/**
 * A data buffer which can be destroyed explicitly.
 */
public final class DataBuffer extends ImmutableDataBuffer {


  /**
   * Create a data buffer from the given bytes.
   * @param data The bytes to store in the buffer.
   * @throws VncException An error occurred.
   */
  public DataBuffer(byte[] data) throws VncException {
    // nativeCreate is static because it runs in the super call, before this instance can be used.
    super(nativeCreate(data));
    // A zero pointer means creation failed, and finalize then frees nothing.
    if (getNativePtr() == 0) {
      Library.throwVncException("DataBuffer.<init>()");
    }
  }


  /**
   * Destroy this data buffer, closing this object to further method calls.
   */
  public void destroy() {
      if (getNativePtr() == 0) throw new DestroyedObjectException();
      nativeDestroy(getNativePtr());
      // Zeroing the inherited pointer makes later calls throw and makes finalize skip the buffer.
      nativePtr = 0;
  }

  private static native long nativeCreate(byte[] data);

  private native void nativeDestroy(long ptr);

  // destroys the native buffer if it wasn't destroyed or taken yet
  @Override
  protected void finalize() {
    if (nativePtr != 0) {
      destroy();
    }
  }

  long takeNativePtr() {
    // After this, destroy throws and finalize does nothing, so the buffer is no longer freed here.
    long ptr = nativePtr;
    nativePtr = 0;
    return ptr;
  }

  static {
    Library.ensureLoaded();
  }
}
