package com.lantarex.vncsdk;

import com.lantarex.vncsdk.Library.VncException;

/** Selects the data store used by the SDK. */
public final class DataStore {
  /**
   * Holds only static methods and cannot be instantiated.
   */
  private DataStore() {}

  /** Callbacks providing a custom data store. */
  public interface Callback {
    /**
     * Write some immutable data to a key
     * @param key the key to write to
     * @param value the value to store
     */
    void put(String key, ImmutableDataBuffer value);

    /**
     * Request some data for a key
     * @param key the key to look up
     * @return the value from the given key, if it exists
     */
    DataBuffer get(String key);
  }

  /** Use a custom store using callbacks.
   * @param acc The callbacks to use.
   * @throws VncException An error occurred.
   */
  public static void createCustomStore(Callback acc) throws VncException {
    // The callbacks go to the native side unchecked. A false return means no custom store was set
    // up.
    if (!nativeCreateCustomStore(acc)) {
      Library.throwVncException("DataStore.createCustomStore()");
    }
  }

  /** Use a file-based store at the given path.
   * @throws VncException An error occurred.
   */
  public static void createFileStore(String path) throws VncException {
      // The path is not checked here. A false return means the file store was not set up.
      if (!nativeCreateFileStore(path)) {
        Library.throwVncException("DataStore.createFileStore()");
      }
  }

  /** Use a registry-backed store in the given key.
   * @param path The path in the registry.
   * @throws VncException An error occurred.
   */
  public static void createRegistryStore(String path) throws VncException {
      // A false return means the registry store was not set up.
      if (!nativeCreateRegistryStore(path)) {
        Library.throwVncException("DataStore.createRegistryStore()");
      }
  }

  /** Stop using the current data store. */
  public static void destroyStore() {
            // Reports no failure, because the native call returns nothing.
            nativeDestroyStore();
  }

  private static native boolean nativeCreateCustomStore(Callback acc);
  private static native boolean nativeCreateFileStore(String path);
  private static native boolean nativeCreateRegistryStore(String path);
  private static native void nativeDestroyStore();

  static {
    // Runs once at class initialisation, before any native store call.
    Library.ensureLoaded();
  }
}
