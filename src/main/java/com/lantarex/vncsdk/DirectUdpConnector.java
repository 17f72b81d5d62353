package com.lantarex.vncsdk;

/**
 * A DirectUdpConnector is used to initiate a connection to another device running a DirectUdpListener.
 *
 * This is the initiator side of a UDP connection managed by the SDK.
 */
public final class DirectUdpConnector {

    /**
     * Initiate a connection over UDP to a DirectUdpListener with specified peer host address and port.
     *
     * @param peerHost Peer host address to connect to
     * @param peerPort Peer port to connect to
     * @param connectionHandler Custom ConnectionHandler used for filtering and final confirmation of connections
     */
    public void connect(final String peerHost, final int peerPort, final ConnectionHandler connectionHandler) throws Library.VncException {
        // The own-pointer check runs first, so a destroyed connector reports
        // DestroyedObjectException even when the arguments are also invalid.
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // A null handler is rejected before any native call, so no connect attempt is started.
        if (connectionHandler == null) {
            throw new IllegalArgumentException("connectionHandler is a mandatory argument");
        }

        // The handler's pointer is read once and that same value is passed to nativeConnect. A
        // destroyed or taken handler reads as 0 and is rejected below.
        final long connectionHandlerPtr = connectionHandler.getNativePtr();

        if (connectionHandlerPtr == 0) {
            throw new Library.DestroyedObjectException();
        }

        // A false return means failure. throwVncException reads the library's last error and
        // always throws. peerHost is not checked here and is passed through as given.
        if (!nativeConnect(getNativePtr(), peerHost, peerPort, connectionHandlerPtr)) {
            Library.throwVncException("DirectUdpConnector.connect()");
        }
    }

    /**
     * Initialize a DirectUdpConnector instance.
     */
    public DirectUdpConnector() throws Library.VncException {
        // nativeCreate returns 0 on failure. The constructor then throws, and the half-built
        // object keeps a pointer of 0.
        nativePtr = nativeCreate();

        if (getNativePtr() == 0) {
            Library.throwVncException("DirectUdpConnector.<init>()");
        }
    }

    /**
     * Destroy the DirectUdpConnector instance.
     *
     * The instance cannot be used after calling destroy any method will raise a DestroyedObjectException.
     */
    public void destroy() {
        // A second destroy() throws because the pointer is already 0. Zeroing it after
        // nativeDestroy makes every later call fail its zero check.
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        nativeDestroy(getNativePtr());
        nativePtr = 0;
    }

    static {
        // ensureLoaded() is empty. Calling it forces Library's static initializer to run, which
        // loads the native library before any native method here is used.
        Library.ensureLoaded();
    }

    private native boolean nativeConnect(final long nativePtr,
                                         final String peerHost,
                                         final int peerPort,
                                         final long connectionHandlerPtr);

    private native long nativeCreate();

    private native void nativeDestroy(final long nativePtr);

    protected void finalize() {
        // The guard skips objects already destroyed or taken, because destroy() would throw on a 0
        // pointer.
        if (nativePtr != 0) {
            destroy();
        }
    }

    long getNativePtr() {
        return nativePtr;
    }

    /**
     * Hands ownership of the native object to the caller. Afterwards finalize() frees nothing, and
     * every public method throws DestroyedObjectException.
     */
    long takeNativePtr() {
        long nativePtr = this.nativePtr;
        this.nativePtr = 0;
        return nativePtr;
    }

    /**
     * 0 means not created, destroyed, or taken.
     */
    long nativePtr;
}
