package com.lantarex.vncsdk;

/**
 * Represents a connection handle which can be passed to
 * certain Server component methods to selectively apply
 * operations to the particular connection.
 */
public final class Connection {

  /**
   * Not owned here: with no destroy or finalize, dropping a Connection never frees the native
   * object.
   */
  private final long nativePtr;

  Connection(long ptr) {
    nativePtr = ptr;
  }

  long getNativePtr() {
    return nativePtr;
  }

  @Override
  public int hashCode() {
    // Keeps the low 32 bits of the pointer, so equal pointers always give equal hashes, as equals
    // requires.
    return (int)nativePtr;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Connection) {
      Connection conn = (Connection)o;
      return getNativePtr() == conn.getNativePtr();
    } else {
      return false;
    }
  }
}
