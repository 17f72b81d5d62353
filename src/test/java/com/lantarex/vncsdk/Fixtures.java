/*
 * Shared helpers for the SDK tests. code runs a block that must throw a VncException and returns
 * its error code. loopUntil pumps the event loop in 20 ms steps until a condition holds or three
 * seconds pass. Pair wires a server and a viewer with password checks and records each callback as
 * a string in events, so a test can listen, connect and then await a named event.
 */
package com.lantarex.vncsdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: error codes, running the loop, and a server with a viewer. */
public final class Fixtures {
    public interface ThrowingRunnable { void run() throws Exception; }

    /**
     * Any other exception, or none at all, fails the test with an AssertionError.
     */
    public static String code(ThrowingRunnable r) {
        try {
            r.run();
        } catch (Library.VncException e) {
            return e.errorCode;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no VncException");
    }

    /** Runs the event loop until the condition holds (or three seconds pass). */
    public static void loopUntil(BooleanSupplier done) {
        // The condition is checked before each step, so one that already holds costs no step. A
        // timeout is not reported, so callers recheck the condition themselves.
        long end = System.currentTimeMillis() + 3000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Private.eventLoopStep(20);
    }

    /** A server that asks for a password and a viewer that answers it; callbacks are recorded. */
    public static class Pair {
        public final Server server;
        /**
         * Each pair has its own viewer. A second pair can share a server, as ScreenTest does.
         */
        public final Viewer viewer = new Viewer();
        public final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * The password the viewer sends. The server accepts only "secret".
         */
        String answer = "secret";
        /**
         * Read when the server authenticates, so a test changes it before connecting.
         */
        public EnumSet<Server.Permissions> grant = EnumSet.of(Server.Permissions.PERM_VIEW, Server.Permissions.PERM_KEYBOARD);
        /**
         * Set by connectionStarted, so it holds the most recent connection.
         */
        public Connection connection;
        EnumSet<Viewer.DisconnectFlags> flags;

        /**
         * The friendly name "Test server" is what ScreenTest expects viewers to receive.
         */
        public Pair() throws Library.VncException { this(new Server("Test server")); }

        public Pair(Server server) throws Library.VncException {
            this.server = server;
            server.setSecurityCallback(new Server.SecurityCallback() {
                public boolean verifyPeer(Server s, Connection c, String addr, ImmutableDataBuffer cert) {
                    // Records the peer address and accepts every peer.
                    events.add("verify " + addr);
                    return true;
                }
                public boolean isPasswordRequired(Server s, Connection c) { return true; }
                public boolean isUserNameRequired(Server s, Connection c) { return false; }
                public Iterable<Server.Permissions> authenticateUser(Server s, Connection c, String name, String psw) {
                    // Returns the grant set current at authentication time, or null for a wrong
                    // password.
                    return "secret".equals(psw) ? grant : null;
                }
            });
            server.setConnectionCallback(new Server.ConnectionCallback() {
                public void connectionStarted(Server s, Connection c) { connection = c; events.add("started"); }
                public void connectionEnded(Server s, Connection c) { events.add("ended"); }
            });
            viewer.setAuthenticationCallback(new Viewer.AuthenticationCallback() {
                public void requestUserCredentials(Viewer v, boolean user, boolean password) {
                    events.add("credentials");
                    try {
                        v.sendAuthenticationResponse(true, null, answer);
                    } catch (Library.VncException e) {
                        // The callback cannot throw checked exceptions, so a failed response fails
                        // the test.
                        throw new AssertionError(e);
                    }
                }
                public void cancelUserCredentialsRequest(Viewer v) { events.add("cancel credentials"); }
            });
            viewer.setConnectionCallback(new Viewer.ConnectionCallback() {
                public void connecting(Viewer v) { events.add("connecting"); }
                public void connected(Viewer v) { events.add("connected"); }
                public void disconnected(Viewer v, String reason, EnumSet<Viewer.DisconnectFlags> f) {
                    flags = f;
                    events.add("disconnected " + reason);
                }
            });
        }

        public DirectTcpListener listen(int port) throws Library.VncException {
            // The accept callback lets every host through.
            return new DirectTcpListener(port, null, server.getConnectionHandler(), (l, host, p) -> true);
        }

        public void connect(int port) throws Library.VncException {
            new DirectTcpConnector().connect("localhost", port, viewer.getConnectionHandler());
        }

        /** Runs the loop until the event is seen, and says whether it was. */
        public boolean await(String event) {
            // Rechecks after the wait, since loopUntil gives up silently after three seconds.
            loopUntil(() -> events.contains(event));
            return events.contains(event);
        }
    }
}
