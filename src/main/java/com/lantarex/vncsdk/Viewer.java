package com.lantarex.vncsdk;

import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * A viewer instance
 */
public final class Viewer {

    /** The status of a {@link Viewer} instance's connection with a server */
    public enum ConnectionStatus {
        /**
         * These names are matched against strings from native code in getConnectionStatus(), so
         * renaming a constant breaks that lookup.
         */
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    /**
     * The level of encryption to employ on a connection
     */
    public enum EncryptionLevel {
		/**
		 * Read back by name through EncryptionLevel.valueOf() in getEncryptionLevel(), so the
		 * constant names must match the native strings.
		 */
		DEFAULT,

		MAXIMUM,

		SERVER
	}

    /** The flags passed to
     * {@link Viewer.ConnectionCallback#disconnected(Viewer, String, EnumSet)} */
    public enum DisconnectFlags {
        /** The disconnect is important enough to require user
         * intervention. */
        ALERT_USER,

        /** Suggest to callback implementor that it is acceptable to
         * attempt a reconnect at this point if it wishes to. */
        CAN_RECONNECT
    }

    /** Picture quality presets */
    public enum PictureQuality {
        /**
         * Read back by name through PictureQuality.valueOf() in getPictureQuality(), so the
         * constant names must match the native strings.
         */
        AUTO,
        HIGH,
        MEDIUM,
        LOW
    }

    /**
     * One of the mouse buttons on a connected device
     * @see sendPointerEvent()
     */
    public enum MouseButton {
        MOUSE_BUTTON_LEFT,  /*!< The left mouse button */
        MOUSE_BUTTON_MIDDLE,  /*!< The middle mouse button */
        MOUSE_BUTTON_RIGHT  /*!< The right mouse button */
    }

    /**
     * Indicates a mouse wheel orientation
     * @see sendScrollEvent()
     */
    public enum MouseWheel {
        MOUSE_WHEEL_HORIZONTAL,
        MOUSE_WHEEL_VERTICAL
    }

    /** Callback that performs authentication checks */
    public interface AuthenticationCallback {
        void requestUserCredentials(Viewer sender,
                                    boolean requestUsername,
                                    boolean requestPassword);

        void cancelUserCredentialsRequest(Viewer sender);
    }

    /** Callback that is invoked when connecting, connected status occurs */
    public interface ConnectionCallback {
        void connecting(Viewer sender);

        void connected(Viewer sender);

        void disconnected(Viewer sender,
                          String reason,
                          EnumSet<DisconnectFlags> disconnectFlags);
    }

    /** Callback that  provides information about a server framebuffer */
    public interface FramebufferCallback {
        void viewerFbUpdated(Viewer sender, int x, int y, int w, int h);

        void serverFbSizeChanged(Viewer sender, int w, int h);
    }

    public interface PeerVerificationCallback {
        void cancelPeerVerification(Viewer sender);

        void verifyPeer(Viewer sender,
                        String type,
                        String fingerprint,
                        ImmutableDataBuffer cookie);
    }

    /** Callback that reports detection of relevant events */
    public interface ServerEventCallback {
        void serverFriendlyNameChanged(Viewer sender, String name);

        void serverClipboardTextChanged(Viewer sender, String text);
    }

    /** Creates a {@link Viewer} instance. */
    public Viewer()
        throws Library.VncException {
        // A zero pointer here means nativeCreate() failed. The object must not be handed out in
        // that state, because every method would then throw DestroyedObjectException.
        if (getNativePtr() == 0) {
            // The constructor declares VncException, so a failed creation reaches the caller from
            // here.
            Library.throwVncException("Viewer.<init>()");
        }
    }

    /** Destroys a {@link Viewer} instance */
    public void destroy() {
        // A second destroy() throws rather than freeing the native object twice.
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        nativeDestroy(getNativePtr());

        // Zeroing after nativeDestroy() makes every later call throw DestroyedObjectException
        // instead of passing a freed pointer to native code. The manager objects also report zero
        // from then on, because they read this field.
        nativePtr = 0;
    }

    /** Disconnects a {@link Viewer} from a server */
    public void disconnect()
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Every native operation reports failure as false. The wrapper passes this to
        // Library.throwVncException together with the method name.
        if (!nativeDisconnect(getNativePtr())) {
            Library.throwVncException("Viewer.disconnect()");
        }
    }

    /**
     * Enables or disables audio streaming.
     *
     * @param enable true to enable audio streaming, false to disable it.
     */
    public void enableAudio(boolean enable)
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        if (!nativeEnableAudio(getNativePtr(), enable)) {
            Library.throwVncException("Viewer.enableAudio()");
        }
    }

    /**
     * Gets a reference to a {@link AnnotationManager} object
     */
    public AnnotationManager getAnnotationManager()
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // The viewer is alive at this point, so a zero pointer means the native lookup itself
        // failed. That is reported as a VncException, not as a destroyed object.
        if (annotationManager.getNativePtr() == 0) {
            Library.throwVncException("getAnnotationManager");
        }

        return annotationManager;
    }

    /**
     * Get a reference to a {@link ConnectionHandler} object
     */
    public ConnectionHandler getConnectionHandler()
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        if (connectionHandler.getNativePtr() == 0) {
            Library.throwVncException("getConnectionHandler");
        }

        return connectionHandler;
    }

    /** Returns the current status of this {@link Viewer} instance's connection with a server */
    public ConnectionStatus getConnectionStatus() {
        // Unlike most getters, this one declares no VncException; only the destroyed check and
        // valueOf can throw.
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // The native side returns the constant's name as a string. Enum.valueOf throws
        // IllegalArgumentException for a name with no matching constant and NullPointerException
        // for null, so the ConnectionStatus names must match the native strings exactly.
        return ConnectionStatus.valueOf(nativeGetConnectionStatus(getNativePtr()));
    }

    /** Returns the Disconnect Message */
    public String getDisconnectMessage() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        return nativeGetDisconnectMessage(getNativePtr());
    }

    /** Returns the cause of disconnection */
    public String getDisconnectReason() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        return nativeGetDisconnectReason(getNativePtr());
    }

    /**
     * Gets a reference to a {@link DisplayManager} object
     */
    public DisplayManager getDisplayManager()
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        if (displayManager.getNativePtr() == 0) {
            Library.throwVncException("getDisplayManager");
        }

        return displayManager;
    }

    /**
     * Returns encryption level for this connection
     * @return {@link EncryptionLevel}
     */
    public EncryptionLevel getEncryptionLevel() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        return EncryptionLevel.valueOf(nativeGetEncryptionLevel(getNativePtr()));
    }

    /**
     * Get a reference to a {@link MessagingManager} object
     */
    public MessagingManager getMessagingManager()
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        if (messagingManager.getNativePtr() == 0) {
            Library.throwVncException("getMessagingManager");
        }

        return messagingManager;
    }

    /** Returns the address of the connected server */
    public String getPeerAddress()
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        String value = nativeGetPeerAddress(getNativePtr());

        // Native code signals failure with null rather than an empty string, so a successful
        // result is never null.
        if (value == null) {
            Library.throwVncException("Viewer.getPeerAddress()");
        }

        return value;
    }

    /**
     * Returns the picture quality for a viewer
     * @return One of the {@link PictureQuality} enum values.
     * */
    public PictureQuality getPictureQuality() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        return PictureQuality.valueOf(nativeGetPictureQuality(getNativePtr()));
   }

    /** Returns the height of a viewer framebuffer */
    public int getViewerFbHeight() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Returned as given by native code, with no Java-side failure check.
        return nativeGetViewerFbHeight(getNativePtr());
    }

    /** Returns a viewer framebuffer pixel format */
    public ImmutablePixelFormat getViewerFbPixelFormat()
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        long ptr = nativeGetViewerFbPixelFormat(getNativePtr());

        // Zero from native means no pixel format could be obtained. The wrapper is only built
        // around a nonzero pointer.
        if (ptr == 0) {
            Library.throwVncException("Viewer.getViewerFbPixelFormat()");
        }

        // The returned format wraps a pointer obtained from the viewer's current framebuffer
        // state.
        return new ImmutablePixelFormat(ptr);
    }

    /**
     * Returns the framebuffer stride of this viewer
     */
    public int getViewerFbStride() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Returned as given by native code, with no Java-side failure check.
        return nativeGetViewerFbStride(getNativePtr());
    }

    /** Returns the width of a viewer framebuffer */
    public int getViewerFbWidth() {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Returned as given by native code, with no Java-side failure check.
        return nativeGetViewerFbWidth(getNativePtr());
    }

    /**
     * Set viewer encryption level.
     * @param level One of the {@link EncryptionLevel} values
     */
    public void setEncryptionLevel(EncryptionLevel level)
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        if (!nativeSetEncryptionLevel(getNativePtr(), level)) {
            Library.throwVncException("Viewer.setEncryptionLevel()");
        }
    }

    /** Clears (releases) all keys */
    public void releaseAllKeys()
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        if (!nativeReleaseAllKeys(getNativePtr())) {
            Library.throwVncException("Viewer.releaseAllKeys()");
        }
    }

    /**
     * Sends an authentication response for a viewer
     * @param accept Set to true to accept a response and false to reject it
     * @param user A valid user name for VNC authentication
     * @param pass The password associated with the user name provided in user
     */
    public void sendAuthenticationResponse(boolean accept,
                                           String user,
                                           String pass)
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        if (!nativeSendAuthenticationResponse(getNativePtr(), accept, user, pass)) {
            Library.throwVncException("Viewer.sendAuthenticationResponse()");
        }
    }

    /** Sends text contained in the viewer's clipboard to the server */
    public void sendClipboardText(String text)
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        if (!nativeSendClipboardText(getNativePtr(), text)) {
            Library.throwVncException("Viewer.sendClipboardText()");
        }
    }

    /** Sends a "key down" event to the server */
    public void sendKeyDown(int keysym,
                            int modifiers)
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Java doesn't have "keysym_t", so the method signature uses int.
        // But that means we wouldn't detect an out-of-bounds keysym.
        if ((keysym & 0x80000000) != 0)
            throw new IllegalArgumentException("keysym out of bounds");

        if (!nativeSendKeyDown(getNativePtr(), keysym, modifiers)) {
            Library.throwVncException("Viewer.sendKeyDown()");
        }
    }

    /** Sends a "key up" event to the server */
    public void sendKeyUp(int keysym)
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        if (!nativeSendKeyUp(getNativePtr(), keysym)) {
            Library.throwVncException("Viewer.sendKeyUp()");
        }
    }

    public void sendPeerVerificationResponse(boolean result)
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        if (!nativeSendPeerVerificationResponse(getNativePtr(), result)) {
            Library.throwVncException("Viewer.sendPeerVerificationResponse()");
        }
    }

    /**
     * Send mouse data to the RFB (VNC) Server.
     * @param x,y The cursor location
     * @param buttons Which mouse buttons are down
     * @throws VncException
     */
    public void sendPointerEvent(int x,
                                 int y,
                                 Iterable<MouseButton> buttons,
                                 boolean allowCursorMovement)
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // The button set is handed to native code as is, and a null set is not rejected in Java.
        if (!nativeSendPointerEvent(getNativePtr(),
                                    x,
                                    y,
                                    buttons,
                                    allowCursorMovement)) {
            Library.throwVncException("Viewer.sendPointerEvent()");
        }
    }

    /**
     * Send wheel (or scroll, e.g. mouse or trackpad) event.
     * @param amount The wheel delta.
     * @param which {@link MouseWheel#MOUSE_WHEEL_HORIZONTAL} or {@link MouseWheel#MOUSE_WHEEL_VERTICAL}.
     * @throws VncException
     */
    public void sendScrollEvent(int amount, MouseWheel which)
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        if (!nativeSendScrollEvent(getNativePtr(), amount, which)) {
            Library.throwVncException("Viewer.sendScrollEvent()");
        }
    }

    /** Sets an object that implements a {@link AuthenticationCallback} with a viewer */
    public void setAuthenticationCallback(AuthenticationCallback callback)
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        if (!nativeSetAuthenticationCallback(getNativePtr(), callback)) {
            Library.throwVncException("Viewer.setAuthenticationCallback()");
        }
    }

    /** Sets an object that implements a {@link ConnectionCallback} with a viewer  */
    public void setConnectionCallback(ConnectionCallback callback)
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        if (!nativeSetConnectionCallback(getNativePtr(), callback)) {
            Library.throwVncException("Viewer.setConnectionCallback()");
        }
    }

    /** Sets an object that implements a {@link FramebufferCallback} with a viewer  */
    public void setFramebufferCallback(FramebufferCallback callback)
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        if (!nativeSetFramebufferCallback(getNativePtr(), callback)) {
            Library.throwVncException("Viewer.setFramebufferCallback()");
        }
    }

    /** Sets an object that implements a {@link Viewer.PeerVerificationCallback} with a viewer  */
    public void setPeerVerificationCallback(PeerVerificationCallback callback)
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        if (!nativeSetPeerVerificationCallback(getNativePtr(), callback)) {
            Library.throwVncException("Viewer.setPeerVerificationCallback()");
        }
    }

    /**
     * Sets the picture quality for a viewer
     * @param value One of the {@link PictureQuality} enum values
    */
    public void setPictureQuality(PictureQuality value)
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        if (!nativeSetPictureQuality(getNativePtr(), value)) {
            Library.throwVncException("Viewer.setPictureQuality()");
        }
    }

    /** Sets an object that implements a {@link Viewer.ServerEventCallback} with a viewer  */
    public void setServerEventCallback(ServerEventCallback callback)
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        if (!nativeSetServerEventCallback(getNativePtr(), callback)) {
            Library.throwVncException("Viewer.setServerEventCallback()");
        }
    }

    /**
     * Connects a viewer to a framebuffer. The viewer framebuffer is where the viewer data is displayed.
     * @param buffer Optional direct ByteBuffer where the viewer data is displayed. Can be null.
     * @param format An existing {@link ImmutablePixelFormat} instance
     * @param width Viewer framebuffer width
     * @param height Viewer framebuffer height
     * @param stride Viewer framebuffer stride
     */
    public void setViewerFb(ByteBuffer buffer,
                            ImmutablePixelFormat format,
                            int width,
                            int height,
                            int stride)
        throws Library.VncException {
        if (getNativePtr() == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Only a direct buffer has memory that native code can address through JNI. A heap buffer
        // is rejected before any native call, while null is passed through as allowed.
        if (buffer != null && !buffer.isDirect()) {
            throw new IllegalArgumentException("Direct ByteBuffer required");
        }

        // A null format throws NullPointerException here. A format whose pointer is zero has been
        // destroyed, and it is rejected before the viewer's native state is touched.
        long formatPtr = format.getNativePtr();
        if (formatPtr == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Width, height and stride are not checked in Java. Any rejection comes back as false and
        // becomes a VncException.
        if (!nativeSetViewerFb(getNativePtr(),
                               buffer,
                               formatPtr,
                               width,
                               height,
                               stride)) {
            Library.throwVncException("Viewer.setViewerFb()");
        }
    }

    /**
     * Retrieves a rectangle of the viewer framebuffer as a <code>byte[]</code>.
     *
     * @param x X coordinate (from left) of the rectangle to retrieve
     * @param y Y coordinate (from top) of the rectangle to retrieve
     * @param width Width of the rectangle to retrieve
     * @param height Height of the rectangle to retrieve
     * @return A <code>byte[]</code> containing the viewer framebuffer data
     */
    public byte[] getViewerFbData(int x,
                                  int y,
                                  int width,
                                  int height)
        throws Library.VncException {
        // Reads the field directly, which has the same effect as getNativePtr() in the other
        // methods.
        if (nativePtr == 0) {
            throw new Library.DestroyedObjectException();
        }

        // Zero means the requested rectangle could not be read. Non-zero pointers are wrapped and
        // their bytes returned.
        long ptr = nativeGetViewerFbData(nativePtr, x, y, width, height);

        if (ptr == 0) {
            Library.throwVncException("Viewer.getViewerFbData()");
        }

        // The native data is wrapped only so its bytes can be returned as a Java array.
        return new ImmutableDataBuffer(ptr).getData();
    }

    /**
     * Copies a rectangle of the viewer framebuffer into an android bitmap.
     *
     * @param x X coordinate (from left) of the rectangle to retrieve
     * @param y Y coordinate (from top) of the rectangle to retrieve
     * @param width Width of the rectangle to retrieve
     * @param height Height of the rectangle to retrieve
     * @param returnVal Instance of Android Bitmap that receives the data
     * @param bx X coordinate (from left) in the bitmap to copy to
     * @param by Y coordinate (from top) in the bitmap to copy to
     */
    public void getViewerFbData(int x,
                                int y,
                                int width,
                                int height,
                                Object returnVal,
                                int bx,
                                int by)
        throws Library.VncException {
        if (nativePtr == 0) {
            throw new Library.DestroyedObjectException();
        }

        // This type check runs only when assertions are enabled. Otherwise any object reaches
        // native code unchecked.
        assert(returnVal.getClass().getName() == "android.graphics.Bitmap");

        // A false result, for example when the rectangle or bitmap position is rejected, becomes a
        // VncException.
        if (nativeGetViewerFbDataAndroid(nativePtr, x, y, width, height, returnVal, bx, by) == false) {
            Library.throwVncException("Viewer.getViewerFbData()");
        }
    }

    @Override
    protected void finalize() {
        // The guard keeps finalization quiet after an explicit destroy() or takeNativePtr().
        // Without it, destroy() would throw DestroyedObjectException from the finalizer.
        if (nativePtr != 0) {
            destroy();
        }
    }

    /**
     * Zero marks an instance as destroyed or as having given away its pointer. Every public method
     * tests this first.
     */
    long getNativePtr() {
        return nativePtr;
    }

    /**
     * Hands ownership of the native object to the caller. Afterwards this instance behaves as
     * destroyed, and neither destroy() nor finalize() will free the pointer.
     */
    long takeNativePtr() {
        long value = nativePtr;
        nativePtr = 0;
        return value;
    }

    /**
     * Every native method takes the raw pointer as its first argument. Callers must pass a nonzero
     * value, which the checks in each public method guarantee.
     */
    private native long nativeCreate();

    private native void nativeDestroy(long ptr);

    private native boolean nativeDisconnect(long ptr);

    private native boolean nativeEnableAudio(long ptr, boolean enable);

    private native long nativeGetAnnotationManager(long ptr);

    private native long nativeGetConnectionHandler(long ptr);

    private native String nativeGetConnectionStatus(long ptr);

    private native String nativeGetDisconnectMessage(long ptr);

    private native String nativeGetDisconnectReason(long ptr);

    private native long nativeGetDisplayManager(long ptr);

    private native String nativeGetEncryptionLevel(long ptr);

    private native long nativeGetMessagingManager(long ptr);

    private native String nativeGetPeerAddress(long ptr);

    private native String nativeGetPictureQuality(long ptr);

    private native long nativeGetViewerFbData(long ptr,
                                              int x,
                                              int y,
                                              int w,
                                              int h);

    private native boolean nativeGetViewerFbDataAndroid(long ptr,
                                                        int x,
                                                        int y,
                                                        int w,
                                                        int h,
                                                        Object returnVal,
                                                        int bx,
                                                        int by);

    private native int nativeGetViewerFbHeight(long ptr);

    private native long nativeGetViewerFbPixelFormat(long ptr);

    private native int nativeGetViewerFbStride(long ptr);

    private native int nativeGetViewerFbWidth(long ptr);

    private native boolean nativeReleaseAllKeys(long ptr);

    private native boolean nativeSendAuthenticationResponse(long ptr,
                                                            boolean accept,
                                                            String user,
                                                            String pass);

    private native boolean nativeSendClipboardText(long ptr, String text);

    private native boolean nativeSendKeyDown(long ptr,
                                             int keysym,
                                             int modifiers);

    private native boolean nativeSendKeyUp(long ptr, int keysym);

    private native boolean nativeSendPeerVerificationResponse(long ptr, boolean result);

    private native boolean nativeSendPointerEvent(long ptr,
                                                  int x,
                                                  int y,
                                                  Iterable<MouseButton> buttons,
                                                  boolean allowCursorMovement);

    private native boolean nativeSendScrollEvent(long ptr, int amount, MouseWheel which);

    private native boolean nativeSetAuthenticationCallback(long ptr,
                                                           AuthenticationCallback callback);

    private native boolean nativeSetConnectionCallback(long ptr,
                                                       ConnectionCallback callback);

    private native boolean nativeSetFramebufferCallback(long ptr,
                                                        FramebufferCallback callback);

    private native boolean nativeSetPeerVerificationCallback(long ptr,
                                                             PeerVerificationCallback callback);

    private native boolean nativeSetPictureQuality(long ptr,
                                                   PictureQuality value);

    private native boolean nativeSetServerEventCallback(long ptr,
                                                         ServerEventCallback callback);

    private native boolean nativeSetEncryptionLevel(long ptr,
                                                    EncryptionLevel level);

    private native boolean nativeSetViewerFb(long ptr,
                                             ByteBuffer data,
                                             long pixelFormat,
                                             int width,
                                             int height,
                                             int stride);

    private class AnnotationManagerImpl extends AnnotationManager {
        @Override
        long getNativePtr() {
            // Looks up the child pointer on every call rather than caching it, so it is never kept
            // past the viewer's lifetime. It returns zero once the viewer is destroyed, making the
            // manager count as destroyed too.
            if (Viewer.this.nativePtr == 0) {
                return 0;
            }

            return Viewer.this.nativeGetAnnotationManager(Viewer.this.nativePtr);
        }
    }
    /**
     * One wrapper per viewer, so getAnnotationManager() returns the same object on every call.
     */
    private final AnnotationManager annotationManager = new AnnotationManagerImpl();

    private class ConnectionHandlerImpl extends ConnectionHandler {
        @Override
        long getNativePtr() {
            if (Viewer.this.nativePtr == 0) {
                return 0;
            }

            return Viewer.this.nativeGetConnectionHandler(Viewer.this.nativePtr);
        }
    }
    private final ConnectionHandler connectionHandler = new ConnectionHandlerImpl();

    private class DisplayManagerImpl extends DisplayManager {
        @Override
        long getNativePtr() {
            if (Viewer.this.nativePtr == 0) {
                return 0;
            }

            return Viewer.this.nativeGetDisplayManager(Viewer.this.nativePtr);
        }
    }
    private final DisplayManager displayManager = new DisplayManagerImpl();

    private class MessagingManagerImpl extends MessagingManager {
        @Override
        long getNativePtr() {
            if (Viewer.this.nativePtr == 0) {
                return 0;
            }

            return Viewer.this.nativeGetMessagingManager(Viewer.this.nativePtr);
        }
    }
    private final MessagingManager messagingManager = new MessagingManagerImpl();

    /**
     * Runs before the constructor body and after the four manager fields, so the constructor can
     * test for zero to detect a failed native creation. The manager objects only read this field
     * when asked for their pointer, so their earlier initialization does not see an unset value.
     */
    long nativePtr = nativeCreate();

    static {
        // Class initialization runs this before any instance exists, so the native library is
        // loaded before the nativeCreate() call in the field initializer.
        Library.ensureLoaded();
    }
}
