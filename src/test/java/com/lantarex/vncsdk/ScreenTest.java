/*
 * Tests one connected session per test. The server grants every permission, and the viewer's
 * framebuffer callbacks are recorded as strings in seen. Setup waits for the connection and the
 * server's first 1024x768 size, then clears seen so each test sees only its own events. Pixel
 * checks rely on the server's test card: red is x mod 256, green is y, and blue is 0 on display 1
 * and 128 on display 2. The tests cover scaling and pixel formats, input and permissions,
 * clipboard and names, messages, display selection and annotations.
 */
package com.lantarex.vncsdk;

import static com.lantarex.vncsdk.Fixtures.code;
import static com.lantarex.vncsdk.Fixtures.loopUntil;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** In a session: the framebuffer, input, clipboard, messages, displays and annotations. */
public class ScreenTest {
    Fixtures.Pair p;
    final List<String> seen = new ArrayList<>();

    @Before public void connect() throws Exception {
        Library.init();
        p = new Fixtures.Pair();
        p.grant = EnumSet.of(Server.Permissions.PERM_ALL);
        p.viewer.setFramebufferCallback(new Viewer.FramebufferCallback() {
            public void viewerFbUpdated(Viewer v, int x, int y, int w, int h) { seen.add("updated " + x + "," + y + " " + w + "x" + h); }
            public void serverFbSizeChanged(Viewer v, int w, int h) { seen.add("size " + w + "x" + h); }
        });
        p.listen(5900);
        p.connect(5900);
        assertTrue(p.await("connected"));
        // The size arrives before any framebuffer is set.
        awaitSeen("size 1024x768");
        seen.clear();
    }

    @After public void shutdown() throws Exception { Library.shutdown(); }

    void awaitSeen(String what) {
        loopUntil(() -> seen.contains(what));
        assertTrue(what + " in " + seen, seen.contains(what));
    }

    /**
     * Reads the pixel at (y * stride + x) * bytes. For (300, 200) with stride 1024 and 4 bytes
     * that is 820400. 16-bit values are masked to drop sign extension, and the buffer's order is
     * set to little-endian as a side effect.
     */
    static int pixel(ByteBuffer fb, int stride, int bytes, int x, int y) {
        fb.order(ByteOrder.LITTLE_ENDIAN);
        int at = (y * stride + x) * bytes;
        return bytes == 4 ? fb.getInt(at) : fb.getShort(at) & 0xFFFF;
    }

    @Test public void framebufferShowsServerScreen() throws Exception {
        ByteBuffer fb = ByteBuffer.allocateDirect(1024 * 768 * 4);
        p.viewer.setViewerFb(fb, ImmutablePixelFormat.rgb888(), 1024, 768, 1024);
        awaitSeen("updated 0,0 1024x768");
        // The test card at (300, 200) has red 300 - 256 = 44 and green 200.
        assertEquals(300 - 256 << 16 | 200 << 8, pixel(fb, 1024, 4, 300, 200));

        ByteBuffer small = ByteBuffer.allocateDirect(520 * 384 * 2);
        // A half-size view with rows padded to 520 pixels, so the buffer is sized by stride. (10,
        // 20) shows server pixel (20, 40), which rounds to red (620 + 127) / 255 = 2 and green
        // (2520 + 127) / 255 = 10.
        p.viewer.setViewerFb(small, ImmutablePixelFormat.rgb565(), 512, 384, 520);
        awaitSeen("updated 0,0 512x384");
        // (10, 20) shows server pixel (20, 40): red 20, green 40 scaled to 5 and 6 bits
        assertEquals((20 * 31 + 127) / 255 << 11 | (40 * 63 + 127) / 255 << 5, pixel(small, 520, 2, 10, 20));
        assertEquals(512, p.viewer.getViewerFbWidth());
        assertEquals(16, p.viewer.getViewerFbPixelFormat().bpp());

        seen.clear();
        // Switching display from the server resizes the source to 800x600 while the viewer buffer
        // stays 512x384. Coordinates scale with truncation: 10 * 800 / 512 = 15.6 gives 15, and 20
        // * 600 / 384 = 31.25 gives 31.
        p.server.getDisplayManager().selectDisplay(1);
        awaitSeen("size 800x600");
        awaitSeen("updated 0,0 512x384");
        // now (10, 20) shows pixel (15, 31) of display 2, whose blue is 128
        assertEquals((15 * 31 + 127) / 255 << 11 | (31 * 63 + 127) / 255 << 5 | 16, pixel(small, 520, 2, 10, 20));
        // getViewerFbData returns raw bytes in the viewer format, here the two bytes of one rgb565
        // pixel.
        assertArrayEquals(new byte[] {small.get((20 * 520 + 10) * 2), small.get((20 * 520 + 10) * 2 + 1)},
                          p.viewer.getViewerFbData(10, 20, 1, 1));
    }

    @Test public void framebufferErrors() throws Exception {
        p.viewer.setViewerFb(null, ImmutablePixelFormat.rgb888(), 100, 50, 100);
        // A viewer-owned 100x50 rgb888 buffer returns 20000 bytes for the full rectangle.
        assertEquals(100 * 50 * 4, p.viewer.getViewerFbData(0, 0, 100, 50).length);
        // 90 + 20 runs past the width of 100.
        assertEquals("InvalidArgument", code(() -> p.viewer.getViewerFbData(90, 0, 20, 10)));
        // A stride smaller than the width, or a 10-byte buffer, is rejected.
        assertEquals("InvalidArgument", code(() -> p.viewer.setViewerFb(null, ImmutablePixelFormat.rgb888(), 100, 50, 99)));
        assertEquals("InvalidArgument", code(() -> p.viewer.setViewerFb(ByteBuffer.allocateDirect(10),
                                                                         ImmutablePixelFormat.rgb888(), 100, 50, 100)));
        // A heap buffer is refused with IllegalArgumentException even though 20000 bytes is large
        // enough.
        assertThrows(IllegalArgumentException.class,
                     () -> p.viewer.setViewerFb(ByteBuffer.allocate(20000), ImmutablePixelFormat.rgb888(), 100, 50, 100));
    }

    @Test public void inputReachesServerWithPermission() throws Exception {
        p.server.setInputEventsCallback(new Server.InputEventsCallback() {
            public boolean pointerEventCallback(Server s, int mask, int x, int y, boolean allow) {
                // seen.add returns true, so every event is reported as handled.
                return seen.add("pointer " + mask + " " + x + "," + y);
            }
            public boolean keyEventCallback(Server s, int key, boolean down) { return seen.add("key " + key + " " + down); }
        });
        p.viewer.sendKeyDown('a', 0);
        // Releases the held 'a', which arrives as key 97 false.
        p.viewer.releaseAllKeys();
        p.viewer.sendPointerEvent(5, 6, EnumSet.of(Viewer.MouseButton.MOUSE_BUTTON_LEFT), true);
        p.viewer.sendPointerEvent(5, 6, EnumSet.noneOf(Viewer.MouseButton.class), true);
        // Each scroll arrives as a press and a release. Vertical -1 is mask 8 and horizontal +1 is
        // mask 64, while the buttons above are left 1 and right 4.
        p.viewer.sendScrollEvent(-1, Viewer.MouseWheel.MOUSE_WHEEL_VERTICAL);
        p.viewer.sendScrollEvent(1, Viewer.MouseWheel.MOUSE_WHEEL_HORIZONTAL);
        loopUntil(() -> seen.size() == 8);
        assertEquals(List.of("key 97 true", "key 97 false", "pointer 1 5,6", "pointer 0 5,6", "pointer 8 5,6",
                             "pointer 0 5,6", "pointer 64 5,6", "pointer 0 5,6"), seen);

        // Keyboard permission is withdrawn, so 'b' is dropped and only the right-button pointer
        // event arrives. The extra step gives a late key event time to appear.
        p.server.setPermissions(p.connection, EnumSet.of(Server.Permissions.PERM_VIEW, Server.Permissions.PERM_POINTER));
        seen.clear();
        p.viewer.sendKeyDown('b', 0);
        p.viewer.sendPointerEvent(1, 2, EnumSet.of(Viewer.MouseButton.MOUSE_BUTTON_RIGHT), false);
        loopUntil(() -> !seen.isEmpty());
        Private.eventLoopStep(50);
        assertEquals(List.of("pointer 4 1,2"), seen);
    }

    @Test public void clipboardAndNameReachOtherViewers() throws Exception {
        // A second pair on the same server, connecting to the listener opened in setup, with
        // other.grant giving clipboard access only.
        Fixtures.Pair other = new Fixtures.Pair(p.server);
        other.grant = EnumSet.of(Server.Permissions.PERM_CLIPBOARD);
        other.viewer.setServerEventCallback(new Viewer.ServerEventCallback() {
            public void serverFriendlyNameChanged(Viewer v, String name) { seen.add("name " + name); }
            public void serverClipboardTextChanged(Viewer v, String text) { seen.add("clipboard " + text); }
        });
        other.connect(5900);
        assertTrue(other.await("connected"));
        // The friendly name is sent when the viewer connects and again when it changes.
        awaitSeen("name Test server");
        p.viewer.sendClipboardText("copied");
        awaitSeen("clipboard copied");
        p.server.setFriendlyName("Renamed");
        awaitSeen("name Renamed");
        // The sending viewer does not get its own clipboard text back.
        other.viewer.sendClipboardText("not shared back");
        Private.eventLoopStep(50);
        assertFalse(seen.contains("clipboard not shared back"));
    }

    @Test public void messagesGoBothWays() throws Exception {
        MessagingManager server = p.server.getMessagingManager(), viewer = p.viewer.getMessagingManager();
        // The server callback receives the sending connection. The viewer callback receives a null
        // connection and its own manager.
        server.setCallback((m, c, msg) -> seen.add("server got " + new String(msg.getData()) + " from " + c.equals(p.connection)));
        viewer.setCallback((m, c, msg) -> seen.add("viewer got " + new String(msg.getData()) + " " + c + " " + (m == viewer)));
        viewer.sendMessage("ping".getBytes(), null);
        server.sendMessage("pong".getBytes(), p.connection);
        loopUntil(() -> seen.size() == 2);
        assertEquals(List.of("server got ping from true", "viewer got pong null true"), seen);
        // The server must name a connection and the viewer must not. After disconnecting, the
        // viewer reports NotConnected.
        assertEquals("InvalidArgument", code(() -> server.sendMessage("x".getBytes(), null)));
        assertEquals("InvalidArgument", code(() -> viewer.sendMessage("x".getBytes(), p.connection)));
        p.viewer.disconnect();
        assertTrue(p.await("ended"));
        assertEquals("NotConnected", code(() -> viewer.sendMessage("x".getBytes(), null)));
    }

    @Test public void displaysListAndSelect() throws Exception {
        DisplayManager server = p.server.getDisplayManager(), viewer = p.viewer.getDisplayManager();
        viewer.setCallback(d -> seen.add("displays " + d.getDisplayIndex()));
        // The callback reports the current display index, starting with display 0 once enabled.
        viewer.enable(true);
        awaitSeen("displays 0");
        assertEquals(2, viewer.getDisplayCount());
        assertEquals("Display 2", viewer.getName(1));
        // Display 2 starts at x 1024, beside the 1024-wide first display.
        assertEquals(1024, viewer.getOriginX(1));
        assertTrue(server.isPrimary(0));
        assertFalse(server.isPrimary(1));
        assertTrue(viewer.isSelectDisplayAllowed());
        AnnotationManager pen = p.viewer.getAnnotationManager();
        // A vertical line on display 0 at x 200, crossing y 500, drawn before the switch.
        pen.movePenTo(200, 490, false);
        pen.movePenTo(200, 510, true);
        viewer.selectDisplay(1);
        awaitSeen("displays 1");
        assertEquals(1, server.getDisplayIndex());
        // Only indices 0 and 1 exist.
        assertEquals("InvalidArgument", code(() -> server.selectDisplay(2)));
        assertEquals("InvalidArgument", code(() -> server.getName(-1)));
        ByteBuffer fb = ByteBuffer.allocateDirect(800 * 600 * 4);
        p.viewer.setViewerFb(fb, ImmutablePixelFormat.rgb888(), 800, 600, 800);
        pen.movePenTo(10, 10, false);
        pen.movePenTo(20, 10, true);
        // With no pen colour set, the line appears as 0xFF0000.
        loopUntil(() -> pixel(fb, 800, 4, 15, 10) == 0xFF0000);
        // (200, 500) on display 2 shows the card's red 200, green 500 - 256 = 244 and blue 128,
        // not the earlier line.
        assertEquals("display 0's line is not on display 1", 200 << 16 | 244 << 8 | 128, pixel(fb, 800, 4, 200, 500));

        p.server.setPermissions(p.connection, EnumSet.of(Server.Permissions.PERM_KEYBOARD));
        // Without PERM_VIEW, the viewer may not select a display, but the server still can.
        assertFalse(viewer.isSelectDisplayAllowed());
        assertEquals("NotPermitted", code(() -> viewer.selectDisplay(0)));
        server.selectDisplay(0);
        awaitSeen("size 1024x768");
        p.server.setPermissions(p.connection, EnumSet.of(Server.Permissions.PERM_VIEW));
        // Once viewing is granted again, display 0's (0, 0) is black, which is 0.
        loopUntil(() -> pixel(fb, 800, 4, 0, 0) == 0);
        assertEquals("the viewer sees display 0 once it may view again", 0, pixel(fb, 800, 4, 0, 0));
    }

    @Test public void annotationsDrawOnScreenUntilCleared() throws Exception {
        ByteBuffer fb = ByteBuffer.allocateDirect(1024 * 768 * 4);
        p.viewer.setViewerFb(fb, ImmutablePixelFormat.rgb888(), 1024, 768, 1024);
        awaitSeen("updated 0,0 1024x768");
        int before = pixel(fb, 1024, 4, 150, 100);
        AnnotationManager pen = p.viewer.getAnnotationManager();
        assertTrue(pen.isAvailable());
        pen.setPenColor(0xFF00FF00);
        pen.setPenSize(3);
        pen.movePenTo(100, 100, false);
        pen.movePenTo(200, 100, true);
        // A 3-pixel pen on the line from x 100 to 200 at y 100 dirties x 99 to 201 and y 99 to
        // 101, which is 103x3.
        awaitSeen("updated 99,99 103x3");
        assertEquals(0x00FF00, pixel(fb, 1024, 4, 150, 100));
        pen.setPenColor(0xFF0000FF);
        pen.movePenTo(150, 90, false);
        pen.movePenTo(150, 110, true);
        loopUntil(() -> pixel(fb, 1024, 4, 150, 100) != 0x00FF00);
        assertEquals("the later stroke is on top", 0x0000FF, pixel(fb, 1024, 4, 150, 100));
        pen.clear(true, null);
        pen.movePenTo(200, 110, true);  // the pen is still down: a new line, the cleared ones stay gone
        loopUntil(() -> pixel(fb, 1024, 4, 150, 100) == before);
        assertEquals(before, pixel(fb, 1024, 4, 150, 100));

        // Half-alpha blue strokes fade after the persist duration of 300.
        pen.setPenColor(0x800000FF);
        pen.setPersistDuration(300);
        pen.movePenTo(10, 10, false);
        pen.movePenTo(10, 20, true);
        // Waits for the first blend. The asserted result matches 10 * 127 / 255 giving 4, 15 * 127
        // / 255 giving 7, and blue 128.
        loopUntil(() -> pixel(fb, 1024, 4, 10, 15) != (10 << 16 | 15 << 8));
        // blue at alpha 128 blended once over the test card's (10, 15, 0)
        assertEquals(4 << 16 | 7 << 8 | 128, pixel(fb, 1024, 4, 10, 15));
        // Steps of 2000 give the stroke time to expire, after which the card pixel returns.
        for (int i = 0; i < 3 && pixel(fb, 1024, 4, 10, 15) != (10 << 16 | 15 << 8); i++) Private.eventLoopStep(2000);
        assertEquals(10 << 16 | 15 << 8, pixel(fb, 1024, 4, 10, 15));
        // A negative pen size throws before reaching the session.
        assertThrows(IllegalArgumentException.class, () -> pen.setPenSize(-1));

        // Dropping annotation permission reports availability false, after which drawing fails
        // with NotAvailable.
        p.server.setPermissions(p.connection, EnumSet.of(Server.Permissions.PERM_VIEW));
        pen.setCallback((m, available) -> seen.add("annotation " + available));
        awaitSeen("annotation false");
        assertEquals("NotAvailable", code(() -> pen.movePenTo(1, 1, true)));
    }
}
