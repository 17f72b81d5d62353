package com.lantarex.vncsdk;

/**
 * The Library class is the initial entrance point for the API.
 *
 * If there is a problem with a call, a VncException is thrown with an error code.
 * The only exception is the DestroyedObjectException, which is thrown if one
 * attempts to use an object after calling the destroy() method on it.
 */
public final class Library {

    /** The default port for a direct TCP connection */
    @Deprecated
    public static final int VNC_DIRECT_TCP_DEFAULT_PORT = DirectTcp.DEFAULT_PORT;

    /**
     * Thrown whenever a library method is called after calling destroy() on the underlying object.
     */
    public static class DestroyedObjectException extends IllegalStateException {
        /**
         * Its fixed message is the same for every class. Being an IllegalStateException, it is
         * unchecked and is not declared by the methods that throw it.
         */
        public DestroyedObjectException() {
            super("Illegal method call after destroy()");
        }
    }

    /**
     * Thrown when an error code is returned from an API function.
     */
    public static class VncException extends Exception {
        /**
         * The code is kept in its own field, so callers can test it without parsing the message.
         */
        public VncException(String errorCode, String where) {
            super("Error in " + where + ": " + errorCode);
            this.errorCode = errorCode;
        }

        /**
         * The error code reported by the library
         */
        public final String errorCode;
    }

    /**
     * Initialize the SDK using the default EventLoop implementation.
     */
    public static void init() throws VncException {
        // Equivalent to init(EventLoopType.DEFAULT).
        init(EventLoopType.DEFAULT);
    }

    /**
     * Initialize the SDK using a specific EventLoop implementation.
     *
     * @param loopType Platform specific event loop to use
     */
    public static void init(EventLoopType loopType) throws VncException {
        final int major = 1;
        final int minor = 9;
        final int patch = 0;
        final int build = 44955;

        // The Java classes and the loaded native library must match in all four numbers. Any
        // difference throws "VersionError" before native initialization starts.
        if (getMajorVersion() != major || getMinorVersion() != minor ||
            getPatchVersion() != patch || getBuildNumber() != build) {
            throw new VncException("VersionError", "Library.init()");
        }
        // The same expected numbers are passed to native code as well.
        initInternal(major, minor, patch, build, loopType);
    }

    /**
     * The platform-specific EventLoop implementation.
     */
    public enum EventLoopType {
        DEFAULT,
        WIN,
        FD,
        CF,
        ANDROID
    }

    /**
     * Enable an add-on available in the SDK package.
     */
    public static void enableAddOn(String addOnIdentifier) throws VncException {
        if (!nativeEnableAddOn(addOnIdentifier)) {
            throwVncException("Library.enableAddOn()");
        }
    }

    public static int getBuildNumber() {
        return nativeGetBuildNumber();
    }

    public static int getMajorVersion() {
        return nativeGetMajorVersion();
    }

    public static int getMinorVersion() {
        return nativeGetMinorVersion();
    }

    public static int getPatchVersion() {
        return nativeGetPatchVersion();
    }

    private static void initInternal(int major, int minor, int patch, int buildNum,
                                     EventLoopType loopType) throws VncException {
        if (!nativeInitInternal(major, minor, patch, buildNum, loopType)) {
            throwVncException("Library.initInternal()");
        }
    }

    /**
     * Convert an X keysym to a Unicode code point.
     */
    public static int keysymToUnicode(int keysym) {
        // Rejects any value with bit 31 set, meaning every negative int. For example, -1
        // (0xFFFFFFFF) throws, while 0xFF0D is passed on.
        if ((keysym & 0x80000000) != 0) {
            throw new IllegalArgumentException("keysym out of bounds");
        }
        return nativeKeysymToUnicode(keysym);
    }

    /**
     * Set the proxy address to use when routing cloud traffic through a proxy.
     */
    public static void setCloudProxySettings(boolean enable, String address) throws VncException {
        if (!nativeSetCloudProxySettings(enable, address)) {
            throwVncException("Library.setCloudProxySettings()");
        }
    }

    public static void shutdown() throws VncException {
        if (!nativeShutdown()) {
            throwVncException("Library.shutdown()");
        }
    }

    /**
     * Convert a Unicode code point to an X keysym.
     */
    public static int unicodeToKeysym(int unicodeChar) {
        // Same rule as keysymToUnicode: negative inputs are refused before the native call.
        if ((unicodeChar & 0x80000000) != 0) {
            throw new IllegalArgumentException("unicodeChar out of bounds");
        }
        return nativeUnicodeToKeysym(unicodeChar);
    }

    static {

        // Runs once, when Library is first initialized. The other classes call ensureLoaded() only
        // to trigger this block.
        System.loadLibrary("vncsdk");

    }

    private native static boolean nativeEnableAddOn(String addOnIdentifier);

    private native static int nativeGetBuildNumber();

    private static native String nativeGetLastError();

    private native static int nativeGetMajorVersion();

    private native static int nativeGetMinorVersion();

    private native static int nativeGetPatchVersion();

    private native static boolean nativeInitInternal(int major, int minor, int patch, int buildNum,
                                                     EventLoopType loopType);

    private native static int nativeKeysymToUnicode(int keysym);

    private native static boolean nativeSetCloudProxySettings(boolean enable, String address);

    private native static boolean nativeShutdown();

    private native static int nativeUnicodeToKeysym(int unicodeChar);

    static String getLastError() {
        return nativeGetLastError();
    }

    static void ensureLoaded() {}

    /**
     * Always throws. Callers write if (!nativeX(...)) throwVncException(...) and rely on it never
     * returning.
     */
    static void throwVncException(String where) throws VncException {
        String errcode = getLastError();
        // A missing last error still produces an exception, with code "Unknown".
        if (errcode == null) {
            errcode = "Unknown";
        }
        throw new VncException(errcode, where);
    }

    private Library() {}
}
