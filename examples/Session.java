/*
 * Runs a VNC server and a viewer in one process, joined by a direct TCP connection on the default
 * port, with a single event loop driving both. The server asks for a password and grants every
 * permission for "letmein", which the viewer's credentials callback sends back. The viewer
 * supplies its own framebuffer once it learns the server's size. On the first update it prints one
 * pixel, sends a key, a click and a message, and asks for the RSA key details. Disconnecting after
 * those details arrive stops the loop, so main falls through to destroying the listener, viewer
 * and server before Library.shutdown.
 */
import com.lantarex.vncsdk.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

/**
 * A server and a viewer in one process: password, framebuffer, input, messages, key fingerprint.
 * Run from the project root after "mvn -q package -DskipTests":
 *   java -cp target/classes -Djava.library.path=target/native examples/Session.java
 */
public class Session {
    /**
     * Pixel buffer the viewer draws into. It is allocated in serverFbSizeChanged and read in
     * viewerFbUpdated, little-endian so getInt yields 0xRRGGBB for rgb888.
     */
    static ByteBuffer fb;
    /**
     * Limits the one-off actions to the first framebuffer update. Without it, every later update
     * would resend the input and request the key details again.
     */
    static boolean shown;

    public static void main(String[] args) throws Exception {
        // Must come before any other SDK call, since objects created before init fail with
        // NotInitialized.
        Library.init();
        Logger.createStderrLogger();
        // The store keeps the RSA key between runs, so the fingerprint printed below stays the
        // same while this file exists.
        DataStore.createFileStore(System.getProperty("java.io.tmpdir") + "/vncsdk-example-store.txt");

        Server server = new Server("Example server");
        server.setSecurityCallback(new Server.SecurityCallback() {
            // Accepts every peer, whatever its address or certificate.
            public boolean verifyPeer(Server s, Connection c, String address, ImmutableDataBuffer cert) { return true; }
            public boolean isPasswordRequired(Server s, Connection c) { return true; }
            public boolean isUserNameRequired(Server s, Connection c) { return false; }
            public Iterable<Server.Permissions> authenticateUser(Server s, Connection c, String user, String password) {
                // Any other password gets null instead of a permission set.
                return "letmein".equals(password) ? EnumSet.of(Server.Permissions.PERM_ALL) : null;
            }
        });
        server.setInputEventsCallback(new Server.InputEventsCallback() {
            public boolean pointerEventCallback(Server s, int buttons, int x, int y, boolean allow) {
                // Buttons arrive as a bit mask: a left press prints 1 and the release prints 0.
                System.out.println("server: pointer buttons " + buttons + " at " + x + "," + y);
                return true;
            }
            public boolean keyEventCallback(Server s, int keysym, boolean down) {
                // Converts the keysym back to a character, so the viewer's 'a' prints "a down"
                // then "a up". Keysyms with no Unicode value give 0.
                System.out.println("server: key " + (char) Library.keysymToUnicode(keysym) + (down ? " down" : " up"));
                return true;
            }
        });
        server.setConnectionCallback(new Server.ConnectionCallback() {
            public void connectionStarted(Server s, Connection c) {
                // call rethrows a VncException unchecked, because this callback interface declares
                // none.
                System.out.println("server: connection from " + call(() -> s.getPeerAddress(c)));
                // Naming the connection sends the greeting only to this viewer.
                call(() -> { s.getMessagingManager().sendMessage(bytes("hello viewer"), c); return null; });
            }
            public void connectionEnded(Server s, Connection c) { System.out.println("server: connection ended"); }
        });
        server.getMessagingManager().setCallback((m, c, msg) -> System.out.println("server: message " + text(msg)));
        // Connections accepted on the default port go to the server's connection handler. The
        // listener is kept so it can be destroyed after the loop ends.
        DirectTcpListener listener = new DirectTcpListener(DirectTcp.DEFAULT_PORT, null, server.getConnectionHandler(), null);

        Viewer viewer = new Viewer();
        viewer.setAuthenticationCallback(new Viewer.AuthenticationCallback() {
            public void requestUserCredentials(Viewer v, boolean user, boolean password) {
                // Answers every credentials request with no user name and the password the server
                // checks, whichever fields were asked for.
                call(() -> { v.sendAuthenticationResponse(true, null, "letmein"); return null; });
            }
            public void cancelUserCredentialsRequest(Viewer v) {}
        });
        viewer.setConnectionCallback(new Viewer.ConnectionCallback() {
            public void connecting(Viewer v) { System.out.println("viewer: connecting"); }
            public void connected(Viewer v) { System.out.println("viewer: connected"); }
            public void disconnected(Viewer v, String reason, EnumSet<Viewer.DisconnectFlags> flags) {
                System.out.println("viewer: disconnected (" + reason + ")");
                // The only place that stops the loop, so main continues past EventLoop.run only
                // after the viewer disconnects or a callback throws.
                EventLoop.stop();
            }
        });
        viewer.setFramebufferCallback(new Viewer.FramebufferCallback() {
            public void serverFbSizeChanged(Viewer v, int w, int h) {
                // Four bytes per rgb888 pixel with no row padding, so 1024x768 takes 3,145,728
                // bytes. It must be a direct buffer: a heap ByteBuffer is refused with
                // IllegalArgumentException.
                fb = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.LITTLE_ENDIAN);
                // Stride is given in pixels and equals the width here.
                call(() -> { v.setViewerFb(fb, ImmutablePixelFormat.rgb888(), w, h, w); return null; });
            }
            public void viewerFbUpdated(Viewer v, int x, int y, int w, int h) {
                if (shown) return;
                shown = true;
                // Pixel (100, 50) starts at byte (50 * stride + 100) * 4, which is (51200 + 100) *
                // 4 = 205200 when the stride is 1024.
                System.out.printf("viewer: framebuffer %dx%d, pixel (100,50) = #%06x%n", v.getViewerFbWidth(),
                                  v.getViewerFbHeight(), fb.getInt((50 * v.getViewerFbStride() + 100) * 4));
                call(() -> {
                    v.sendKeyDown(Library.unicodeToKeysym('a'), 0);
                    v.sendKeyUp(Library.unicodeToKeysym('a'));
                    // A press and then a release of the left button at the pixel just printed.
                    v.sendPointerEvent(100, 50, EnumSet.of(Viewer.MouseButton.MOUSE_BUTTON_LEFT), true);
                    v.sendPointerEvent(100, 50, EnumSet.noneOf(Viewer.MouseButton.class), true);
                    // A viewer has one server, so it passes null for the connection. Passing a
                    // connection here is rejected with InvalidArgument.
                    v.getMessagingManager().sendMessage(bytes("hello server"), null);
                    // The details arrive later on the event loop, not inside this call.
                    // Disconnecting from within that callback makes sure the key is printed before
                    // the loop stops.
                    RsaKey.getDetails((key, fingerprint, name) -> {
                        System.out.println("server key: " + name + " " + fingerprint);
                        call(() -> { v.disconnect(); return null; });
                    }, false);
                    return null;
                });
            }
        });
        viewer.getMessagingManager().setCallback((m, c, msg) -> System.out.println("viewer: message " + text(msg)));
        new DirectTcpConnector().connect("localhost", DirectTcp.DEFAULT_PORT, viewer.getConnectionHandler());

        // Blocks this thread and dispatches every SDK callback until EventLoop.stop.
        EventLoop.run();
        listener.destroy();
        viewer.destroy();
        server.destroy();
        Library.shutdown();
    }

    /**
     * Lets lambdas that throw the SDK's checked exception be passed to call.
     */
    interface Call<T> { T run() throws Library.VncException; }

    /** Callbacks can't throw checked exceptions: a failure ends the example. */
    static <T> T call(Call<T> c) {
        try {
            return c.run();
        } catch (Library.VncException e) {
            // The original exception is kept as the cause. A RuntimeException thrown from a
            // callback leaves EventLoop.run, which ends main.
            throw new RuntimeException(e);
        }
    }

    /**
     * UTF-8 on both ends, so text and bytes convert back unchanged.
     */
    static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static String text(ImmutableDataBuffer b) { return new String(b.getData(), StandardCharsets.UTF_8); }
}
