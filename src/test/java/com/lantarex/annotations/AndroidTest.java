/*
 * Robolectric tests with native graphics for the Android side of the SDK. The server is built from
 * the application Context and a mocked MediaProjection. The mock's createVirtualDisplay captures
 * the Surface the server hands it, so a test can draw "screen" content into it and check the
 * result in a connected viewer's framebuffer. Other tests cover annotation strokes and the overlay
 * that shows them, the logger that writes to android.util.Log, and copying an rgb565 rectangle
 * into a Bitmap. Each test runs between Library.init and Library.shutdown. Connections use
 * Fixtures.Pair on port 5900 with every permission.
 */
package com.lantarex.annotations;

import static com.lantarex.vncsdk.Fixtures.loopUntil;
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import com.lantarex.vncsdk.Fixtures;
import com.lantarex.vncsdk.ImmutablePixelFormat;
import com.lantarex.vncsdk.Library;
import com.lantarex.vncsdk.Logger;
import com.lantarex.vncsdk.Private;
import com.lantarex.vncsdk.Server;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The Android server's capture and annotation overlay, the Android logger and the Bitmap framebuffer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidTest {
    /**
     * The Robolectric application context. Its display metrics give the capture width and height
     * read in the test.
     */
    final Context context = RuntimeEnvironment.getApplication();
    final MediaProjection projection = mock(MediaProjection.class);
    final VirtualDisplay display = mock(VirtualDisplay.class);
    /**
     * Null until the server creates its virtual display. It is filled in by the answer installed
     * in init.
     */
    Surface surface;

    @Before public void init() throws Exception {
        Library.init();
        // Argument index 5 is the Surface the server will read from. Returning the mocked display
        // lets the overlay test verify that it is released.
        when(projection.createVirtualDisplay(anyString(), anyInt(), anyInt(), anyInt(), anyInt(), any(), any(), any()))
            .thenAnswer(call -> { surface = call.getArgument(5); return display; });
    }

    @After public void shutdown() throws Exception { Library.shutdown(); }

    /**
     * Replaces the pair's default view-and-keyboard grant with every permission before connecting.
     * The assert fails if "connected" is not seen within loopUntil's three seconds.
     */
    Fixtures.Pair connected(Server server) throws Exception {
        Fixtures.Pair p = new Fixtures.Pair(server);
        p.grant = EnumSet.of(Server.Permissions.PERM_ALL);
        p.listen(5900);
        p.connect(5900);
        assertTrue(p.await("connected"));
        return p;
    }

    @Test public void capturedFrameReachesViewer() throws Exception {
        Fixtures.Pair p = connected(new Server(context, projection));
        int w = context.getResources().getDisplayMetrics().widthPixels;
        int h = context.getResources().getDisplayMetrics().heightPixels;
        // Four bytes per pixel, and the stride passed below equals the width.
        ByteBuffer fb = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.LITTLE_ENDIAN);
        p.viewer.setViewerFb(fb, ImmutablePixelFormat.rgb888(), w, h, w);
        // Drawing into the captured surface stands in for the device screen changing.
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(Color.rgb(10, 100, 200));
        surface.unlockCanvasAndPost(canvas);
        // Runs the tasks queued on the main looper before the SDK loop is pumped below.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the centre pixel at ((h / 2) * w + w / 2) * 4. For a 320x480 display that is (240
        // * 320 + 160) * 4 = 307840. The loop waits until that pixel stops being 0.
        loopUntil(() -> fb.getInt(((h / 2) * w + w / 2) * 4) != 0);
        // rgb(10, 100, 200) read back as a little-endian rgb888 int puts red in bits 16 to 23,
        // giving 0x0A64C8.
        assertEquals(0x0A64C8, fb.getInt(((h / 2) * w + w / 2) * 4));
    }

    @Test public void strokeOnAndroidServerIsPublished() throws Exception {
        Fixtures.Pair p = connected(new Server(context, projection));
        // 0x80 in the top byte is the alpha, and the colour is kept with that alpha.
        p.viewer.getAnnotationManager().setPenColor(0x80FF0000);
        // false moves the pen without drawing, and true then draws the first line, from (10,20) to
        // (30,40).
        p.viewer.getAnnotationManager().movePenTo(10, 20, false);
        p.viewer.getAnnotationManager().movePenTo(30, 40, true);
        loopUntil(() -> Annotations.getAnnotations().length == 1);
        LineSequenceAnnotation line = (LineSequenceAnnotation) Annotations.getAnnotations()[0];
        assertEquals(0x80FF0000, line.getColour());
        assertTrue(line.applyByBlending());
        // A non-zero owner id links the stroke to the viewer that drew it.
        assertNotEquals(0, line.getOwnerId());
        assertNotNull(overlay());

        // Clearing the connection's strokes from the server side removes the last annotation, and
        // with it the overlay.
        p.server.getAnnotationManager().clear(true, p.connection);
        loopUntil(() -> Annotations.getAnnotations().length == 0);
        assertEquals(0, Annotations.getAnnotations().length);
        assertNull(overlay());

        // The pen is still down from the earlier stroke, so this move draws a new line. That puts
        // an overlay back up, ready for the destroy check.
        p.viewer.getAnnotationManager().movePenTo(50, 60, true);
        loopUntil(() -> Annotations.getAnnotations().length == 1);
        // Destroying the server while a stroke is showing must remove the overlay and release the
        // virtual display.
        p.server.destroy();
        assertNull("destroy takes the overlay down", overlay());
        verify(display).release();
    }

    /**
     * Reads the private static overlayView field by reflection, where null means no overlay is
     * shown. Renaming that field breaks these tests.
     */
    static Object overlay() throws Exception {
        java.lang.reflect.Field view = AnnotationOverlay.class.getDeclaredField("overlayView");
        view.setAccessible(true);
        return view.get(null);
    }

    @Test public void androidLoggerWritesToLog() {
        Logger.createAndroidLogger();
        // The default level keeps ERROR and drops DEBUG, so exactly one entry reaches Log.
        Private.loggerWrite(Logger.Level.ERROR, "Test", "went wrong");
        Private.loggerWrite(Logger.Level.DEBUG, "Test", "filtered out");
        assertEquals(1, ShadowLog.getLogsForTag("vncsdk").size());
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("vncsdk").get(0);
        assertEquals(Log.ERROR, item.type);
        // Entries go under the tag "vncsdk" as "category: message".
        assertEquals("Test: went wrong", item.msg);
        Logger.destroyLogger();
    }

    @Test public void framebufferRectangleIntoBitmap() throws Exception {
        Fixtures.Pair p = connected(new Server("desktop"));
        // A null buffer leaves the pixels with the viewer, to be read back through
        // getViewerFbData.
        p.viewer.setViewerFb(null, ImmutablePixelFormat.rgb565(), 1024, 768, 1024);
        loopUntil(() -> p.viewer.getViewerFbWidth() == 1024);
        // One more loop step so the update that follows the size change has arrived.
        Private.eventLoopStep(50);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Copies the 4x4 rectangle at (40, 80) into the bitmap at (2, 3), so bitmap (3, 4) holds
        // framebuffer (41, 81). Expanding back to 8 bits truncates: 5 * 255 / 31 gives 41, and 20
        // * 255 / 63 = 80.95 gives 80.
        p.viewer.getViewerFbData(40, 80, 4, 4, bitmap, 2, 3);
        // framebuffer pixel (41, 81) through rgb565: red 5 of 31, green 20 of 63
        assertEquals(Color.rgb(41, 80, 0), bitmap.getPixel(3, 4));
        // Pixels outside the copied rectangle stay transparent 0.
        assertEquals(0, bitmap.getPixel(0, 0));
    }

    @Test public void androidServerNeedsContextAndProjection() {
        // Both arguments are required, and a null for either is refused before any SDK work.
        assertThrows(IllegalArgumentException.class, () -> new Server(null, projection));
        assertThrows(IllegalArgumentException.class, () -> new Server(context, null));
    }
}
