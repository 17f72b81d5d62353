package com.lantarex.vncsdk;

import android.content.Context;
import android.media.projection.MediaProjection;

import java.util.EnumSet;

/** An object that implements the RFB protocol and which manages a number of incoming client connections. */
public final class Server {
    /** Server options that apply to a particular connection. */
    public enum Permissions { PERM_VIEW,        // Client can see the desktop
                              PERM_KEYBOARD,    // Client can control the keyboard
                              PERM_POINTER,     // Client can control the pointer
                              PERM_CLIPBOARD,   // Client can use the clipboard
                              PERM_ANNOTATION,  // Client can do annotations
                              PERM_SELECT_DISPLAY,  // Client can select the display
                              PERM_LISTEN,      // Client can listen
                              PERM_ALL }        // All of the above
    /** Callback function to verify peer identity and/or authenticate a potential
	user of the server. */
    public interface SecurityCallback {
        /** Callback used to verify a peer identity.
            @param server The Server instance.
            @param connection The Connection instance.
            @param addr The network address of the peer.
            @param cert The certificate presented by the peer.
            @return True if connection can continue to the authentication phase, false if connection should be closed.
        */
        public boolean verifyPeer(Server server, Connection connection, String addr, ImmutableDataBuffer cert);

        /** Callback used to check whether a password is required.
            @param server The Server instance.
            @param connection The Connection instance.
            @return True if a password is required for the given connection.
        */
        public boolean isPasswordRequired(Server server, Connection connection);

        /** Callback used to check whether a username is required for authentication.
            @return True if a username is required for the given connection.
        */
        public boolean isUserNameRequired(Server server, Connection connection);

        /** Callback used to authenticate a client connection. If credentials pass,
            the security handler must return the set of permissions the user/client
            will be granted.
            @param server The Server instance.
            @param hConnection The Connection instance.
            @param name Client-supplied user name.
            @param psw Client-supplied password.
            @return A list of permissions for the given connection.
        */
        public Iterable<Permissions> authenticateUser(
            Server server,
            Connection hConnection,
            String name,
            String psw
            );
    }
    /** Callback functions for input events. */
    public interface InputEventsCallback {
        /** Callback to process pointer events received from a connection.
            @param buttonMask The buttons pressed.
            @param x The x coordinate of the pointer.
            @param y The y coordinate of the pointer.
        */
        public boolean pointerEventCallback(
            Server server,
            int buttonMask,
            int x,
            int y,
            boolean allow
            );
        /** Callback to process key events received from a connection.
            @param key The key.
            @param down True if the key was pressed, false if released.
        */
        public boolean keyEventCallback(
            Server server,
            int key,
            boolean down
            );
    }
    /** Callback functions to track incoming connections. */
    public interface ConnectionCallback {
        /**
            @param connection The Connection instance.
        */
        public void connectionEnded(Server server, Connection connection);

        /**
            @param connection The Connection instance.
        */
        public void connectionStarted(Server server, Connection connection);
    }
    /** Callback functions to track a remote Agent. */
    public interface AgentCallback {
        public void agentStarted(Server server);
        public void agentStopped(Server server);
    }

    static {
        // Loads the native library when the class is first used, before any constructor calls a
        // native create method.
        Library.ensureLoaded();
    }

    /** Create a new server object.
        @param name Instance name.
     */
    public Server(String name)
        throws Library.VncException
    {
        // The native layer reports a failed creation by returning a handle of 0.
        nativePtr = nativeCreate(name);
        if (nativePtr == 0) Library.throwVncException("Server.<init>()");
    }

    /**
     * Create a new server object (internal version).
     * @param name Instance name.
     * @param useService If true use the VNC Service.
     */
    public Server(String name, boolean useService)
        throws Library.VncException
    {
        // useService chooses which native constructor is used. Both report failure as a handle of
        // 0.
        nativePtr = useService ? nativeCreateService(name) : nativeCreate(name);
        if (nativePtr == 0) Library.throwVncException("Server.<init>()");
    }

    /**
     * Create a new server object (Android only).
     * @param ctx App or context object.
     * @param mediaProjection MediaProjection object.
     */
    public Server(Context ctx, MediaProjection mediaProjection)
        throws Library.VncException
    {
        // Both arguments are checked in Java, so a null never reaches the native create call.
        if (ctx == null)
            throw new IllegalArgumentException("Context object required");
        if (mediaProjection == null)
            throw new IllegalArgumentException("MediaProjection object required");
        nativePtr = nativeCreateAndroid(ctx, mediaProjection);
        if (nativePtr == 0) Library.throwVncException("Server.<init>()");
    }

    private native long nativeCreateAndroid(Object ctx, Object mediaProjection);

    /** Destroy a server object. */
    public void destroy()
    {
        // A second call to destroy throws, because the handle is cleared after the first call.
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        // Clearing the handle makes every later method throw DestroyedObjectException, and stops
        // finalize from destroying the native object again.
        nativeDestroy(getNativePtr()); nativePtr = 0;
    }

    /** Close a connection.
    @param connection The Connection instance.
    @param reason The error string.
    @param flags Disconnect flags.
*/
    public void disconnect(Connection connection, String reason, Iterable<DisconnectFlags> flags)
    {
        // The checks run in a fixed order: destroyed server, then null connection, then destroyed
        // connection. This order decides which exception the caller sees.
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        if (connection == null) {
            throw new IllegalArgumentException("connection is a mandatory argument");
        }
        long cPtr = connection.getNativePtr();
        if (cPtr == 0) {
            throw new Library.DestroyedObjectException();
        }
        nativeDisconnect(getNativePtr(), cPtr, reason, flags);
    }

    /** Close all connections.
    @param reason The error string.
    @param flags Disconnect flags.
*/
    public void disconnectAll(String reason, Iterable<DisconnectFlags> flags)
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        nativeDisconnectAll(getNativePtr(), reason, flags);
    }

    /** Returns the number of active connections.
        @return The number of active client connections.
    */
    public int getConnectionCount()
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        return nativeGetConnectionCount(getNativePtr());
    }
    /** Get the current level of encryption for a connection.
        @param connection The connection of interest.
        @return The encryption level of the connection.
    */
    public EncryptionLevel getEncryptionLevel(Connection connection)
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        if (connection == null) {
            throw new IllegalArgumentException("connection is a mandatory argument");
        }
        long cPtr = connection.getNativePtr();
        if (cPtr == 0) {
            throw new Library.DestroyedObjectException();
        }
        // The native side returns the constant's name. Enum.valueOf throws
        // IllegalArgumentException for an unknown name and NullPointerException for null.
        return EncryptionLevel.valueOf(nativeGetEncryptionLevel(getNativePtr(), cPtr));
    }
    /** Get the current server idle timeout.
        @return The idle timeout.
    */
    public int getIdleTimeout()
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        return nativeGetIdleTimeout(getNativePtr());
    }
    /** Get the permissions granted to a client.
        @param connection The connection of interest.
        @return An enum (EnumSet) of permissions for the given connection.
    */
    public EnumSet<Permissions> getPermissions(Connection connection)
        throws Library.VncException
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        if (connection == null) {
            throw new IllegalArgumentException("connection is a mandatory argument");
        }
        long cPtr = connection.getNativePtr();
        if (cPtr == 0) {
            throw new Library.DestroyedObjectException();
        }
        // The set built by the native layer is returned directly.
        return nativeGetPermissions(getNativePtr(), cPtr);
    }

    /** Get the peer address string representing the network address of a client.
        @return A string such as "IPv4:192.168.1.4"; a VncException is thrown on failure.
     */
    public String getPeerAddress(Connection connection)
        throws Library.VncException
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        if (connection == null) {
            throw new IllegalArgumentException("connection is a mandatory argument");
        }
        long cPtr = connection.getNativePtr();
        if (cPtr == 0) {
            throw new Library.DestroyedObjectException();
        }
        String result = nativeGetPeerAddress(getNativePtr(), cPtr);
        // A null address is the native failure signal.
        if (result == null) Library.throwVncException("Server.getPeerAddress()");
        return result;
    }

    /** INTERNAL: Check if the Agent is ready.
        @return true if the Agent is ready.
    */
    public boolean isAgentReady() {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        return nativeIsAgentReady(getNativePtr());
    }

    /**
     * A value of 0 means the native server is gone, either destroyed or taken.
     */
    long getNativePtr() {
        return nativePtr;
    }

    /**
     * Hands over the native handle and clears it here. Afterwards this object behaves as
     * destroyed, and finalize will not free the native server, so the caller now owns it.
     */
    long takeNativePtr() {
        long result = nativePtr;
        nativePtr = 0;
        return result;
    }

    /** Set the blacklist parameters.
        @param threshold Failed authentications from one address before it is refused
        @param timeout How long the address is then refused
    */
    public void setBlacklist(int threshold, int timeout)
        throws Library.VncException
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        // Both values are passed to the native layer unchecked. Any range rules are enforced
        // there, and are reported as a false result.
        if (!nativeSetBlacklist(getNativePtr(), threshold, timeout)) Library.throwVncException("Server.setBlacklist()");
    }

    /** Set the security callback for the server.
     * @param sc Security callback.
     */
    public void setSecurityCallback(SecurityCallback sc)
        throws Library.VncException
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        // Only a false native result raises an exception; the callback itself is not checked in
        // Java.
        if (!nativeSetSecurityCallback(getNativePtr(), sc)) Library.throwVncException("Server.setSecurityCallback()");
    }

    /** INTERNAL: Set the agent callbacks. Throws VncException. 
     * @param callback Agent callback.
     */

    public void setAgentCallback(AgentCallback callback)
        throws Library.VncException
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        if (!nativeSetAgentCallback(getNativePtr(),  callback)) {
            Library.throwVncException("Server.setAgentCallback()");
        }
    }

    /** Set a callback for pointer and key events received from connections.
     * @param pc The callback.
     */
    public void setInputEventsCallback(InputEventsCallback pc)
        throws Library.VncException
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        if (!nativeSetInputEventsCallback(getNativePtr(), pc)) Library.throwVncException("Server.setInputEventsCallback()");
    }

    /** Set the connection callbacks for the server, for the connection
     * started and ended events. 
     * @param callback Connection callback.
     */
    public void setConnectionCallback(ConnectionCallback callback)
        throws Library.VncException
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        if (!nativeSetConnectionCallback(getNativePtr(), callback)) Library.throwVncException("Server.setConnectionCallback()");
    }

    /** Get the annotation manager for this server. This method will fail
      * if the annotation manager is not available.
      * @return An annotation manager.
      */
    public AnnotationManager getAnnotationManager()
        throws Library.VncException
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        // The manager object always exists, but its handle is looked up on each call. A handle of
        // 0 means the native layer has no manager for this server.
        if (annotationManager.getNativePtr() == 0) {
            Library.throwVncException("getAnnotationManager");
        }
        return annotationManager;
    }

    /** Get the connection handler for this server. This method will fail if
      * the connection handler is not available.
      * @return A connection handler.
      */
    public ConnectionHandler getConnectionHandler()
        throws Library.VncException
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        // As with the other managers, availability is checked on every call rather than once.
        if (connectionHandler.getNativePtr() == 0) {
            Library.throwVncException("getConnectionHandler");
        }
        return connectionHandler;
    }

    /** Get the display manager for this server. This method will fail if
      * the display manager is not available.
      * @return A display manager.
      */
    public DisplayManager getDisplayManager()
        throws Library.VncException
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        if (displayManager.getNativePtr() == 0) {
            Library.throwVncException("getDisplayManager");
        }
        return displayManager;
    }

    /** Get the messaging manager for this server. This method will fail if
      * the messaging manager is not available.
      * @return A messaging manager.
      */
    public MessagingManager getMessagingManager()
        throws Library.VncException
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        if (messagingManager.getNativePtr() == 0) {
            Library.throwVncException("getMessagingManager");
        }
        return messagingManager;
    }

    /** Set the method used to capture the screen.
        @param value The capture method.
    */

    public void setCaptureMethod(CaptureMethod value) throws Library.VncException
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        if (!nativeSetCaptureMethod(getNativePtr(), value))
        {
            Library.throwVncException("Server.setCaptureMethod()");
        }
    }

    /** Set the level of encryption to enable.
        @param level The encryption level.
    */
    public void setEncryptionLevel(EncryptionLevel level)
        throws Library.VncException
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        if (!nativeSetEncryptionLevel(getNativePtr(), level)) {
            Library.throwVncException("Server.setEncryptionLevel()");
        }
    }

    /** Set the server idle timeout.
        @param minutes The idle timeout.
    */
    public void setIdleTimeout(int minutes)
        throws Library.VncException
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        // The value is in minutes. A value the native layer rejects comes back as false.
        if (!nativeSetIdleTimeout(getNativePtr(), minutes)) {
            Library.throwVncException("Server.setIdleTimeout()");
        }
    }

    /** Set a human-readable name for the server. */
    public void setFriendlyName(String name) {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        // The native call returns no result, so failures cannot be reported here.
        nativeSetFriendlyName(getNativePtr(), name);
    }

    /** Grant a list of permissions for the connection.
        @param connection The connection of interest.
        @param permissionsList A list of permissions to set for the connection.
    */
    public void setPermissions(
        Connection connection,
        Iterable<Permissions> permissionsList
        )
        throws Library.VncException
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        if (connection == null) {
            throw new IllegalArgumentException("connection is a mandatory argument");
        }
        long cPtr = connection.getNativePtr();
        if (cPtr == 0) {
            throw new Library.DestroyedObjectException();
        }
        // A false result means the native layer did not apply the permissions.
        if (!nativeSetPermissions(getNativePtr(), cPtr, permissionsList)) {
            Library.throwVncException("Server.setPermissions()");
        }
    }

    @Override
    protected void finalize() {
        // Only a live handle is destroyed, because destroy throws once the handle is 0. An earlier
        // destroy or takeNativePtr therefore prevents a second free.
        if (nativePtr != 0) {
            destroy();
        }
    }

    /** Enables or disables audio streaming.
        @param enable Enable or disable audio.
     */
    public void enableAudio(boolean enable)
        throws Library.VncException
    {
        if (getNativePtr() == 0) throw new Library.DestroyedObjectException();
        if (!nativeEnableAudio(getNativePtr(), enable)) Library.throwVncException("Server.enableAudio()");
    }

    private native void nativeDestroy(long nativePtr);
    private native int nativeGetConnectionCount(long nativePtr);
    private native String nativeGetEncryptionLevel(long nativePtr, long connPtr);
    private native int nativeGetIdleTimeout(long nativePtr);
    private native String nativeGetPeerAddress(long nativePtr, long connPtr);
    private native boolean nativeIsAgentReady(long nativePtr);
    private native EnumSet<Permissions> nativeGetPermissions(
        long nativePtr,
        long connPtr
        );
    private native boolean nativeSetAgentCallback(long nativePtr, AgentCallback callback);
    private native long nativeGetAnnotationManager(long hServer);
    private native boolean nativeSetBlacklist(long nativePtr, int threshold, int timeout);
    private native boolean nativeSetCaptureMethod(long nativePtr, CaptureMethod value);
    private native boolean nativeSetConnectionCallback(long nativePtr, ConnectionCallback callback);
    private native long nativeGetConnectionHandler(long hServer);
    private native boolean nativeSetEncryptionLevel(long nativePtr, EncryptionLevel level);
    private native boolean nativeSetIdleTimeout(long nativePtr, int minutes);
    private native void nativeSetFriendlyName(long nativePtr, String name);
    private native boolean nativeSetInputEventsCallback(long nativePtr, InputEventsCallback callback);
    private native long nativeGetDisplayManager(long hServer);
    private native boolean nativeEnableAudio(long nativePtr, boolean enable);
    private native long nativeCreate(String name);
    private native long nativeCreateService(String name);
    private native long nativeGetMessagingManager(long hServer);
    private native void nativeDisconnect(long nativePtr, long serverConnection, String reason, Iterable<DisconnectFlags> flags);
    private native void nativeDisconnectAll(long nativePtr, String reason, Iterable<DisconnectFlags> flags);
    private native boolean nativeSetPermissions(
        long nativePtr,
        long connPtr,
        Iterable<Permissions> permissions
        );
    private native boolean nativeSetSecurityCallback(long nativePtr, SecurityCallback callback);

    /**
     * This is a non-static inner class, so it reads the current Server.this.nativePtr each time.
     * After destroy or takeNativePtr it returns 0 and does not query the native layer.
     */
    private class AnnotationManagerImpl
    extends AnnotationManager {
        @Override
        long getNativePtr() {
            return (Server.this.nativePtr == 0)
                ? 0
                : nativeGetAnnotationManager(Server.this.nativePtr);
        }
    }

    /**
     * Field initializers run before the constructor body sets nativePtr. This is harmless because
     * the handle is resolved lazily, on each call.
     */
    private final AnnotationManager annotationManager=
        new AnnotationManagerImpl();

    private class ConnectionHandlerImpl
    extends ConnectionHandler {
        @Override
        long getNativePtr() {
            return (Server.this.nativePtr == 0)
                ? 0
                : nativeGetConnectionHandler(Server.this.nativePtr);
        }
    }

    private final ConnectionHandler connectionHandler=
        new ConnectionHandlerImpl();

    private class DisplayManagerImpl
    extends DisplayManager {
        @Override
        long getNativePtr() {
            return (Server.this.nativePtr == 0)
                ? 0
                : nativeGetDisplayManager(Server.this.nativePtr);
        }
    }

    private final DisplayManager displayManager=
        new DisplayManagerImpl();

    private class MessagingManagerImpl
    extends MessagingManager {
        @Override
        long getNativePtr() {
            return (Server.this.nativePtr == 0)
                ? 0
                : nativeGetMessagingManager(Server.this.nativePtr);
        }
    }

    private final MessagingManager messagingManager=
        new MessagingManagerImpl();

    /** Enumeration representing a level of encryption. */
    public enum EncryptionLevel {
        /** The default encryption level. */
        DEFAULT,
        /** The maximum encryption level. */
        MAXIMUM
    }

    /** Flags for a disconnection. */
    public enum DisconnectFlags {
        DISCONNECT_ALERT,
        DISCONNECT_RECONNECT
    }

    /** The method that this server will use to capture the screen. */
    public enum CaptureMethod
    {
        /** Capture using the optimal method. */
        CAPTURE_OPTIMAL,

        /** Capture using a fallback method. */
        CAPTURE_FALLBACK
    }

    /**
     * Holds the native server handle; 0 means no native object. It is package-visible so other
     * classes in the package can read it.
     */
    long nativePtr;
}
