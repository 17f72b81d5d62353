package com.lantarex.vncsdk;

/**
 * A DirectUdpListener is used to listen and accept inbound connections from
 * other devices running a DirectUdpConnector instance.
 *
 * This is the acceptor side of a UDP connection managed by
 * the SDK.
 */
public final class DirectUdpListener {

    /**
     * filterConnection returns true to accept the peer and false to reject it.
     */
    public interface Callback {
        /**
         * Request to either accept or reject the connection with
         * specified peer host and port.
         *
         * @param listener The DirectUdpListener the connections are from.
         * @param peerHost Peer host to connect accept/reject
         * @param peerPort Peer port to connect accept/reject
         *
         * @return A boolean of true to accept the connection and false to reject it.
         */
        public boolean filterConnection(final DirectUdpListener listener,
                                        final String peerHost,
                                        final int peerPort);
    }

    /**
     * Initialize a DirectUdpListener instance with the local address to
     * listen at and associated parameters.
     *
     * @param localPort The local port to listen for peer connections
     * @param localAddress The local address to listen for peer connections
     * @param connectionHandler The associated ConnectionHandler instance for this DirectUdpListener
     * @param callback A callback for DirectUdpListener event processing
     */
    public DirectUdpListener(final int localPort,
                             final String localAddress,
                             final ConnectionHandler connectionHandler,
                             final Callback callback) throws Library.VncException {
        // Both handler checks run before nativeCreate, so bad arguments never create a native
        // listener.
        if (connectionHandler == null) {
            throw new IllegalArgumentException("connectionHandler is a mandatory argument");
        }

        final long connectionHandlerPtr = connectionHandler.getNativePtr();

        // A destroyed or taken handler has pointer 0 and is refused here.
        if (connectionHandlerPtr == 0) {
            throw new Library.DestroyedObjectException();
        }

        // callback and localAddress are not checked and are handed to native code as given. A 0
        // result is treated as failure just below.
        nativePtr = nativeCreate(localPort, localAddress, connectionHandlerPtr, callback);

        if (getNativePtr() == 0) {
            Library.throwVncException("DirectUdpListener.<init>()");
        }
    }

    /**
     * Destroy the DirectUdpListener instance.
     *
     * The instance cannot be used after calling destroy any method will raise a DestroyedObjectException.
     */
    public void destroy() {
        // Destroying twice throws because the pointer is already 0.
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        nativeDestroy(getNativePtr());
        // Cleared after nativeDestroy so finalize() and later calls do not touch the freed object.
        nativePtr = 0;
    }

    static {
        // Forces Library's static initializer to load the native library before the native methods
        // run.
        Library.ensureLoaded();
    }

    private native long nativeCreate(final int localPort,
                                     final String localAddress,
                                     final long connectionHandlerPtr,
                                     final Callback callback);

    private native void nativeDestroy(final long nativePtr);

    protected void finalize() {
        // Only objects that are still live are destroyed, because destroy() throws on 0.
        if (nativePtr != 0) {
            destroy();
        }
    }

    long getNativePtr() {
        return nativePtr;
    }

    /**
     * Transfers ownership. This object will no longer free the native listener, and its own
     * methods will then throw.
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
