package com.lantarex.vncsdk;

/** Access to the RSA key and certificate details used by the Server class.
     The class only provides static methods.
 */
public final class RsaKey {
    /** A callback interface used for code that receives key and certificate details. */
    public interface Callback {
        /** Called when the requested details are available. */
        public void detailsReady(ImmutableDataBuffer key, String certificate,
                                 String encryptionName);
    }

    /**
     * Retrieves the currently in-use RSA key and certificate details.
     * @param cb Callback to receive the details.
     * @param includePrivateKey Whether the private key is to be included in the details.
     */
    public static void getDetails(Callback cb, boolean includePrivateKey)
        throws Library.VncException
    {
        // A false result means the request was not accepted. On success, the details are delivered
        // through cb.detailsReady.
        if (!nativeGetDetails(cb, includePrivateKey)) Library.throwVncException("RsaKey.getDetails()");
    }

    /**
     * Cancels a request to get the RSA details.
     * @param cb The callback with which getDetails() was called.
     */
    public static void cancelDetails(Callback cb)
    {
        // The request is identified by the callback object, so this must be the same instance that
        // was passed to getDetails.
        nativeCancelDetails(cb);
    }

    /**
     * Removes the current key and certificate.
     */
    public static void clear()
        throws Library.VncException
    {
        if (!nativeClear()) Library.throwVncException("RsaKey.clear()");
    }

    private static native boolean nativeClear();

    /** Constructor is intentionally private and empty (the class is composed of static methods). */
    private RsaKey() {}

    static {
        // Loads the native library before any native method of this class can run.
        Library.ensureLoaded();
    }

    private static native boolean nativeGetDetails(Callback cb, boolean includePrivateKey);
    private static native void nativeCancelDetails(Callback cb);
}
