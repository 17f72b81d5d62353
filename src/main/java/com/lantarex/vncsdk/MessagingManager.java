package com.lantarex.vncsdk;

/**
 * A MessagingManager is used to send and receive arbitrary byte-messages
 * between a Server/Connection pair.
 *
 * The messages sent between the server and client are byte arrays and are
 * transferred separately from the screen sharing or input events. Received
 * messages are reported to a registered Callback object.
 *
 * If this MessagingManager is associated with a Server instance, the
 * MessagingManager must specify which Connection to send the message
 * to. If this MessagingManager is associated with a Connection
 * instance, the MessagingManager must specify a null-value for the
 * Connection in sendMessage().
 *
 * <pre>
 * connection.getMessagingManager().setCallback(new MessagingManager.Callback() {
 *         public void messageReceived(MessagingManager m, Connection c, ImmutableDataBuffer client_buf) {
 *             System.out.println("MessagingManager " + m + " messageReceived");
 *             for (byte b : client_buf.getData()) {
 *                 System.out.print(String.format("0x%02x ", b));
 *             }
 *             System.out.println();
 *         }
 *     });
 * </pre>
 */
public abstract class MessagingManager {

    /**
     * connection is null when the manager belongs to a Connection rather than a Server.
     */
    public interface Callback {

        /**
         * Received message callback.
         *
         * @param messagingManager The MessagingManager instance handling the messaging.
         * @param connection The Connection instance associated with the MessagingManager. The
         *                   Connection is null if there is no Connection associated with the instance.
         * @param message The message received by the MessagingManager in the form of an
         *                ImmutableDataBuffer instance.
         */
        public void messageReceived(MessagingManager messagingManager,
                                    Connection connection,
                                    ImmutableDataBuffer message);

    }

    /**
     * Sends the message in the form of a byte array.
     *
     * @param message The byte-array message to send.
     * @param connection The specific Connection to send the message to. If the messages
     *                   are sent from/to a Connection instance, the value of connection
     *                   can be null.
     */
    public void sendMessage(byte[] message, Connection connection) throws Library.VncException {
        // The manager's own pointer is checked before the connection argument.
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // A value of 0 is how "no connection" reaches native code when connection is null.
        long connectionPtr = 0;

        if (connection != null) {
            connectionPtr = connection.getNativePtr();
            // A destroyed connection is refused rather than being sent on as 0, which would mean
            // "no connection".
            if (connectionPtr == 0) {
                throw new Library.DestroyedObjectException();
            }
        }

        // message is passed through unchecked. A false result becomes a VncException.
        if (!nativeSendMessage(getNativePtr(), message, connectionPtr)) {
            Library.throwVncException("MessagingManager.sendMessage()");
        }
    }

    /**
     * Sets the callback to listen to messaging events for this
     * MessagingManager instance.
     *
     * @param callback The callback instance to use.
     */
    public void setCallback(final MessagingManager.Callback callback) throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // callback is handed to native code as given, null included.
        if (!nativeSetCallback(getNativePtr(), callback)) {
            Library.throwVncException("MessagingManager.setCallback()");
        }
    }

    static {
        Library.ensureLoaded();
    }

    private native boolean nativeSendMessage(final long nativePtr, final byte[] message, final long connectionPtr);

    private native boolean nativeSetCallback(final long nativePtr, final MessagingManager.Callback callback);

    /**
     * Package-private, so subclasses live in this package and supply getNativePtr().
     */
    MessagingManager() {}

    abstract long getNativePtr();
}
