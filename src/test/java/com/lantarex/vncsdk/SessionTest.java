/*
 * Runs a server and a viewer against each other inside one process and checks the order of session
 * events, the granted permissions, peer addresses, disconnect reasons and the error codes of
 * failing calls. Every test runs between Library.init and Library.shutdown, and most build a
 * Fixtures.Pair whose events list records callbacks as strings, which await waits for. Failing
 * calls are checked through the error code string that Fixtures.code returns.
 */
package com.lantarex.vncsdk;

import static com.lantarex.vncsdk.Fixtures.code;
import static com.lantarex.vncsdk.Fixtures.loopUntil;
import static org.junit.Assert.*;

import java.util.EnumSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Server and viewer sessions over direct TCP and UDP, inside one process. */
public class SessionTest {
    @Before public void init() throws Exception { Library.init(); }

    @After public void shutdown() throws Exception { Library.shutdown(); }

    @Test public void viewerReachesServerWithPassword() throws Exception {
        Fixtures.Pair p = new Fixtures.Pair();
        DirectTcpListener listener = p.listen(5901);
        p.connect(5901);
        // Right after connect returns, the status is already CONNECTING but no event has been
        // recorded yet, so callbacks come later rather than inside connect.
        assertEquals(Viewer.ConnectionStatus.CONNECTING, p.viewer.getConnectionStatus());
        assertTrue(p.events.isEmpty());
        assertTrue(p.await("connected"));
        // Peer verification, which carries the peer address, comes before credentials, and started
        // comes before connected.
        assertEquals(List.of("connecting", "verify IPv4:127.0.0.1", "credentials", "started", "connected"), p.events);
        // p.grant is left unchanged here, and the connection gets only view and keyboard.
        assertEquals(EnumSet.of(Server.Permissions.PERM_VIEW, Server.Permissions.PERM_KEYBOARD),
                     p.server.getPermissions(p.connection));
        assertEquals(1, p.server.getConnectionCount());
        assertEquals("IPv4:127.0.0.1", p.viewer.getPeerAddress());
        assertEquals("IPv4:127.0.0.1", p.server.getPeerAddress(p.connection));

        p.viewer.disconnect();
        // Disconnect does not finish at once: the status is DISCONNECTING first and only becomes
        // DISCONNECTED after ended.
        assertEquals(Viewer.ConnectionStatus.DISCONNECTING, p.viewer.getConnectionStatus());
        assertTrue(p.await("ended"));
        assertTrue(p.events.contains("disconnected Disconnected"));
        assertEquals(Viewer.ConnectionStatus.DISCONNECTED, p.viewer.getConnectionStatus());
        assertEquals(0, p.server.getConnectionCount());
        listener.destroy();
    }

    @Test public void wrongPasswordFailsAuthentication() throws Exception {
        Fixtures.Pair p = new Fixtures.Pair();
        // The answer does not match, so authentication fails and the session ends before started.
        p.answer = "wrong";
        p.listen(5901);
        p.connect(5901);
        assertTrue(p.await("disconnected AuthenticationFailed"));
        assertFalse(p.events.contains("started"));
        assertEquals("AuthenticationFailed", p.viewer.getDisconnectReason());
    }

    @Test public void serverReachesListeningViewerOverUdp() throws Exception {
        Fixtures.Pair p = new Fixtures.Pair();
        p.grant = EnumSet.of(Server.Permissions.PERM_ALL);
        // The roles are reversed: the viewer listens over UDP and the server connects to it. The
        // filter lambda returns the result of List.add, which is true, so the connection is
        // admitted.
        new DirectUdpListener(5901, "", p.viewer.getConnectionHandler(), (l, host, port) -> p.events.add("filter " + host));
        new DirectUdpConnector().connect("::1", 5901, p.server.getConnectionHandler());
        assertTrue(p.await("connected"));
        // The filter sees the bare host "::1" before verification, which gets the prefixed form
        // "IPv6:::1".
        assertEquals(List.of("connecting", "filter ::1", "verify IPv6:::1", "credentials", "started", "connected"), p.events);
        assertEquals("IPv6:::1", p.server.getPeerAddress(p.connection));
        // Granting PERM_ALL yields every value of the Permissions enum.
        assertEquals(EnumSet.allOf(Server.Permissions.class), p.server.getPermissions(p.connection));
    }

    @Test public void viewerRefusingPeerVerificationEndsIt() throws Exception {
        Fixtures.Pair p = new Fixtures.Pair();
        String[] seen = new String[2];
        p.viewer.setPeerVerificationCallback(new Viewer.PeerVerificationCallback() {
            public void cancelPeerVerification(Viewer v) {}
            public void verifyPeer(Viewer v, String type, String fingerprint, ImmutableDataBuffer cookie) {
                seen[0] = fingerprint;
                try {
                    // Refusing here ends the session with PeerVerificationFailed before
                    // credentials are asked for.
                    v.sendPeerVerificationResponse(false);
                } catch (Library.VncException e) {
                    throw new AssertionError(e);
                }
            }
        });
        RsaKey.getDetails((key, cert, name) -> seen[1] = cert, false);
        p.listen(5901);
        p.connect(5901);
        assertTrue(p.await("disconnected PeerVerificationFailed"));
        assertFalse(p.events.contains("credentials"));
        // The fingerprint the viewer is shown equals the cert string reported for the RSA key.
        assertEquals(seen[1], seen[0]);
    }

    @Test public void serverDisconnectCarriesMessageAndFlags() throws Exception {
        Fixtures.Pair p = new Fixtures.Pair();
        p.listen(5901);
        p.connect(5901);
        assertTrue(p.await("started"));
        // The server's message and its DISCONNECT_ALERT flag reach the viewer as
        // getDisconnectMessage and ALERT_USER.
        p.server.disconnect(p.connection, "Maintenance", EnumSet.of(Server.DisconnectFlags.DISCONNECT_ALERT));
        assertTrue(p.await("disconnected DisconnectedByServer"));
        assertEquals(EnumSet.of(Viewer.DisconnectFlags.ALERT_USER), p.flags);
        assertEquals("Maintenance", p.viewer.getDisconnectMessage());
        assertTrue(p.events.contains("ended"));
    }

    @Test public void blacklistRefusesAfterFailedAttempts() throws Exception {
        Fixtures.Pair p = new Fixtures.Pair();
        // With a limit of 2, the first two failed attempts from one address fail authentication.
        // The third attempt is refused before credentials even though the answer is right.
        p.server.setBlacklist(2, 60);
        p.listen(5901);
        p.answer = "wrong";
        for (int i = 0; i < 2; i++) {
            p.events.clear();
            p.connect(5901);
            assertTrue(p.await("disconnected AuthenticationFailed"));
        }
        p.answer = "secret";
        p.events.clear();
        p.connect(5901);
        assertTrue(p.await("disconnected ConnectionRefused"));
        assertFalse(p.events.contains("credentials"));
        new DirectTcpConnector().connect("::1", 5901, p.viewer.getConnectionHandler());
        assertTrue(p.await("connected"));  // only the failing address is refused
        // A negative limit is rejected with InvalidArgument.
        assertEquals("InvalidArgument", code(() -> p.server.setBlacklist(-1, 10)));
    }

    @Test public void cloudLicenceIsRefused() throws Exception {
        Server server = new Server("cloud");
        // Both cloud constructors fail with LicenseRefused, so no cloud object is created.
        assertEquals("LicenseRefused", code(() -> new CloudListener("addr", "key", server.getConnectionHandler(), null)));
        assertEquals("LicenseRefused", code(() -> new CloudConnector("key", "product")));
    }

    @Test public void listenerPortsAndRefusals() throws Exception {
        Fixtures.Pair p = new Fixtures.Pair();
        DirectTcpListener tcp = p.listen(5901);
        // A second TCP listener on the same port gives AddressInUse, and port 0 gives
        // InvalidArgument.
        assertEquals("AddressInUse", code(() -> p.listen(5901)));
        assertEquals("InvalidArgument", code(() -> p.listen(0)));
        // A UDP listener can still bind 5901 while the TCP listener holds it.
        new DirectUdpListener(5901, null, p.server.getConnectionHandler(), null).destroy();

        // Nothing listens on 5902, so the viewer ends with ConnectionRefused.
        p.connect(5902);
        assertTrue(p.await("disconnected ConnectionRefused"));
        assertEquals("ConnectionRefused", p.viewer.getDisconnectReason());

        tcp.destroy();
        // This filter returns false, so the connection is refused after the filter has seen the
        // host.
        new DirectTcpListener(5901, null, p.server.getConnectionHandler(), (l, host, port) -> {
            p.events.add("filter " + host);
            return false;
        });
        // Clearing the events makes the checks below see only this attempt.
        p.events.clear();
        p.connect(5901);
        assertTrue(p.await("disconnected ConnectionRefused"));
        assertTrue(p.events.contains("filter 127.0.0.1"));
        assertFalse(p.events.contains("started"));
    }

    @Test public void connectingViewerCancelsAndConnectedCannotConnectAgain() throws Exception {
        Fixtures.Pair p = new Fixtures.Pair();
        p.listen(5901);
        p.connect(5901);
        // Disconnecting while still connecting leaves just two events, with reason Disconnected.
        p.viewer.disconnect();
        assertTrue(p.await("disconnected Disconnected"));
        assertEquals(List.of("connecting", "disconnected Disconnected"), p.events);
        // The same viewer can connect again after a cancelled attempt, but a connect while
        // connected throws AlreadyConnected.
        p.connect(5901);
        assertTrue(p.await("connected"));
        assertEquals("AlreadyConnected", code(() -> p.connect(5901)));
    }

    @Test public void destroyEndsSessionsAndObjects() throws Exception {
        Fixtures.Pair p = new Fixtures.Pair();
        p.listen(5901);
        p.connect(5901);
        assertTrue(p.await("connected"));
        // Destroying the server ends its live session with DisconnectedByServer. After that every
        // call shown, destroy included, throws DestroyedObjectException.
        p.server.destroy();
        assertTrue(p.await("disconnected DisconnectedByServer"));
        assertTrue(p.events.contains("ended"));
        assertThrows(Library.DestroyedObjectException.class, p.server::getConnectionCount);
        assertThrows(Library.DestroyedObjectException.class, p.server::destroy);
        assertThrows(Library.DestroyedObjectException.class, p.server::getConnectionHandler);
    }

    @Test public void serviceServerHasAgent() throws Exception {
        // The second argument set to true makes the server agent-ready, which the one-argument
        // constructor does not.
        Server service = new Server("svc", true);
        assertTrue(service.isAgentReady());
        assertFalse(new Server("plain").isAgentReady());
        StringBuilder seen = new StringBuilder();
        service.setAgentCallback(new Server.AgentCallback() {
            public void agentStarted(Server s) { seen.append("started "); }
            public void agentStopped(Server s) { seen.append("stopped"); }
        });
        // Waits for agentStarted before destroying, so the string shows exactly one start followed
        // by one stop.
        loopUntil(() -> seen.length() > 0);
        service.destroy();
        loopUntil(() -> seen.toString().endsWith("stopped"));
        assertEquals("started stopped", seen.toString());
    }
}
