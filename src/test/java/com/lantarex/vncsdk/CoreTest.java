/*
 * Tests the library-wide parts that need no connection. They cover init and shutdown order, keysym
 * and Unicode mapping, logger levels and file output, and the RSA key kept in file or custom data
 * stores with its cancellable delivery. They also cover the event loop's stop, interrupt and
 * exception handling, pixel format checks, data buffers and a few settings. Every test starts
 * after Library.init, and teardown removes the logger and data store before shutdown. Expected
 * failures are compared by error code through Fixtures.code.
 */
package com.lantarex.vncsdk;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.lantarex.vncsdk.Fixtures.code;
import static com.lantarex.vncsdk.Fixtures.loopUntil;

/** Library, Logger, DataStore, RsaKey, EventLoop, Private, PixelFormat and DataBuffer on the stand-in. */
public class CoreTest {
    /**
     * Gives each test its own directory for log and store files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before public void init() throws Exception { Library.init(); }

    /**
     * The logger and store are destroyed while the library is still initialised.
     */
    @After public void shutdown() throws Exception {
        Logger.destroyLogger();
        DataStore.destroyStore();
        Library.shutdown();
    }

    @Test public void initComesFirstAndShutdownEndsIt() throws Exception {
        // A second init is refused while the first is active.
        assertEquals("AlreadyInitialized", code(Library::init));
        new DataBuffer(new byte[] {1}).destroy();
        Library.shutdown();
        // After shutdown, constructors and shutdown itself report NotInitialized. The test
        // re-inits at the end so the @After shutdown succeeds.
        assertEquals("NotInitialized", code(() -> new DataBuffer(new byte[] {1})));
        assertEquals("NotInitialized", code(() -> new PixelFormat(32, 24, 255, 255, 255, 16, 0)));
        assertEquals("NotInitialized", code(Library::shutdown));
        Library.init();
    }

    @Test public void keysymsAndUnicodeConvertBothWays() {
        // Latin-1 keysyms equal their code points. Other characters use 0x01000000 plus the code
        // point, as with 0x010020AC for U+20AC. Keypad keys map to the characters they type, while
        // F1 has none and gives 0.
        assertEquals('a', Library.keysymToUnicode('a'));
        assertEquals(0xE9, Library.keysymToUnicode(0xE9));
        assertEquals(0x20AC, Library.keysymToUnicode(0x010020AC));
        assertEquals(0x0D, Library.keysymToUnicode(Keyboard.XK_Return));
        assertEquals('7', Library.keysymToUnicode(Keyboard.XK_KP_7));
        assertEquals('+', Library.keysymToUnicode(Keyboard.XK_KP_Add));
        assertEquals(0, Library.keysymToUnicode(Keyboard.XK_F1));
        assertEquals(0x010020AC, Library.unicodeToKeysym(0x20AC));
        assertEquals('a', Library.unicodeToKeysym('a'));
        // Control characters map to their key where there is one (8 to BackSpace) and to 0
        // otherwise. A negative keysym throws.
        assertEquals(Keyboard.XK_BackSpace, Library.unicodeToKeysym(8));
        assertEquals(0, Library.unicodeToKeysym(0x01));
        assertThrows(IllegalArgumentException.class, () -> Library.keysymToUnicode(-1));
    }

    @Test public void loggersWriteByLevel() throws Exception {
        List<String> seen = new ArrayList<>();
        // The custom logger receives the level and "category: message".
        Logger.createCustomLogger((level, msg) -> seen.add(level + " " + msg));
        // At the default level BASIC is written and FULL is not, until setLevel lowers the
        // threshold to DEBUG.
        Private.loggerWrite(Logger.Level.BASIC, "Test", "shown");
        Private.loggerWrite(Logger.Level.FULL, "Test", "hidden");
        Logger.setLevel(Logger.Level.DEBUG);
        Private.loggerWrite(Logger.Level.DEBUG, "Test", "verbose");
        assertEquals(List.of("BASIC Test: shown", "DEBUG Test: verbose"), seen);

        File log = tmp.newFile("sdk.log");
        // The file logger replaces the custom one, so seen stays at two entries. File lines are
        // prefixed "vncsdk ".
        Logger.createFileLogger(log.getPath());
        Logger.setLevel(Logger.Level.ERROR);
        Private.loggerWrite(Logger.Level.ERROR, "Test", "broken");
        Private.loggerWrite(Logger.Level.BASIC, "Test", "quiet");
        Logger.destroyLogger();
        // Nothing is written anywhere after destroyLogger.
        Private.loggerWrite(Logger.Level.ERROR, "Test", "after destroy");
        assertEquals(List.of("vncsdk ERROR Test: broken"), Files.readAllLines(log.toPath()));
        assertEquals(2, seen.size());
        // A directory path cannot be opened as a log file and yields FileError.
        assertEquals("FileError", code(() -> Logger.createFileLogger(tmp.getRoot().getPath())));
    }

    /**
     * Requests the key details and checks they are not delivered synchronously. It then pumps the
     * loop until they arrive, checks the name and that the key data is over 200 bytes, and returns
     * the fingerprint. Results go into an array because the lambda cannot assign locals.
     */
    static String fingerprint() throws Exception {
        String[] got = new String[3];
        RsaKey.getDetails((key, cert, name) -> {
            got[0] = cert;
            got[1] = name;
            got[2] = key.getData().length > 200 ? "ok" : "short";
        }, false);
        assertNull("delivered inside the call", got[0]);
        loopUntil(() -> got[0] != null);
        assertEquals("RSA-2048", got[1]);
        assertEquals("ok", got[2]);
        return got[0];
    }

    @Test public void rsaKeyKeptInFileStore() throws Exception {
        String path = new File(tmp.getRoot(), "store.txt").getPath();
        DataStore.createFileStore(path);
        String first = fingerprint();
        // The fingerprint is 64 lowercase hex digits.
        assertTrue(first.matches("[0-9a-f]{64}"));
        DataStore.destroyStore();
        // Reopening the store on the same file gives the same key. After RsaKey.clear a new key
        // with a new fingerprint is made.
        DataStore.createFileStore(path);
        assertEquals(first, fingerprint());
        RsaKey.clear();
        assertNotEquals(first, fingerprint());
    }

    @Test public void customStoreSeesPutAndGet() throws Exception {
        Map<String, byte[]> map = new HashMap<>();
        List<String> calls = new ArrayList<>();
        DataStore.createCustomStore(new DataStore.Callback() {
            public void put(String key, ImmutableDataBuffer value) {
                calls.add("put " + key);
                map.put(key, value.getData());
            }
            public DataBuffer get(String key) {
                calls.add("get " + key);
                try {
                    // Returning null reports that the store has no value for the key.
                    return map.containsKey(key) ? new DataBuffer(map.get(key)) : null;
                } catch (Library.VncException e) {
                    throw new AssertionError(e);
                }
            }
        });
        String first = fingerprint();
        assertEquals(first, fingerprint());
        // The first request finds nothing, makes a key and stores it. The second request is served
        // by a single get, with no further put.
        assertEquals(List.of("get RsaKey", "put RsaKey", "get RsaKey"), calls);
    }

    @Test public void cancelledDetailsAreNotDelivered() throws Exception {
        boolean[] called = new boolean[2];
        RsaKey.Callback cancelled = (k, c, n) -> called[0] = true;
        RsaKey.getDetails(cancelled, true);
        // Cancelled before the loop runs, so this callback must never fire. Waiting for the second
        // request shows the loop ran long enough to have delivered it.
        RsaKey.cancelDetails(cancelled);
        RsaKey.getDetails((k, c, n) -> called[1] = true, true);
        loopUntil(() -> called[1]);
        assertFalse(called[0]);
    }

    @Test public void eventLoopRunsWorkUntilStopped() throws Exception {
        List<Integer> order = new ArrayList<>();
        EventLoop.runOnLoop(() -> order.add(1));
        // Queued work runs in order, and stop from inside the second item ends run.
        EventLoop.runOnLoop(() -> { order.add(2); EventLoop.stop(); });
        EventLoop.run();
        assertEquals(List.of(1, 2), order);

        Thread loop = Thread.currentThread();
        // Interrupting the loop thread after 100 ms makes run throw InterruptedException. No stop
        // request is left pending afterwards.
        new Thread(() -> { sleep(100); loop.interrupt(); }).start();
        assertThrows(InterruptedException.class, EventLoop::run);
        assertFalse(EventLoop.shouldStop());

        RuntimeException boom = new RuntimeException("from callback");
        // An exception thrown by a callback comes out of run as the same object.
        RsaKey.getDetails((k, c, n) -> { throw boom; }, false);
        assertSame(boom, assertThrows(RuntimeException.class, EventLoop::run));
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    @Test public void pixelFormatsAreCheckedAndDeriveGreen() throws Exception {
        PixelFormat f = new PixelFormat(16, 16, 31, 63, 31, 11, 0);
        // Green's shift is derived. In both cases it sits just above the lower channel: blue at 0
        // with max 31 gives 5, and red at 0 with max 255 gives 8.
        assertEquals(5, f.greenShift());
        assertEquals(8, new PixelFormat(32, 24, 255, 255, 255, 0, 16).greenShift());
        f.destroy();
        // Any accessor on a destroyed format throws DestroyedObjectException.
        assertThrows(Library.DestroyedObjectException.class, f::redMax);
        assertEquals(10, ImmutablePixelFormat.rgb555().redShift());
        assertEquals(63, ImmutablePixelFormat.rgb565().greenMax());
        assertEquals(16, ImmutablePixelFormat.bgr888().blueShift());
        // These are refused: 24 bits per pixel, a max of 30, red shifted to 8 in this 16-bit
        // layout, and a depth of 17 over 16 bpp.
        assertEquals("InvalidArgument", code(() -> new PixelFormat(24, 24, 255, 255, 255, 16, 0)));
        assertEquals("InvalidArgument", code(() -> new PixelFormat(16, 16, 30, 63, 31, 11, 0)));
        assertEquals("InvalidArgument", code(() -> new PixelFormat(16, 16, 31, 63, 31, 8, 0)));
        assertEquals("InvalidArgument", code(() -> new PixelFormat(16, 17, 31, 63, 31, 11, 0)));
    }

    @Test public void dataBufferRoundTrip() throws Exception {
        DataBuffer b = new DataBuffer(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, b.getData());
        b.destroy();
        assertThrows(Library.DestroyedObjectException.class, b::getData);
    }

    @Test public void settingsAndRefusals() throws Exception {
        // No add-on is available, an empty proxy string is refused, and reading a parameter that
        // was never set is InvalidArgument.
        assertEquals("AddOnNotAvailable", code(() -> Library.enableAddOn("any")));
        assertEquals("InvalidArgument", code(() -> Library.setCloudProxySettings(true, "")));
        Library.setCloudProxySettings(true, "proxy:8080");
        Private.setParameter("name", "value");
        assertEquals("value", Private.getParameter("name"));
        assertEquals("InvalidArgument", code(() -> Private.getParameter("never set")));
    }
}
