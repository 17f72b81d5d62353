/*
 * Attaches one full-screen window view above other content and draws the currently published
 * annotations on it. The view sits in a static volatile field shared by add, remove and
 * invalidate, and onDraw reads the array from Annotations on every pass, so callers publish a new
 * array and then call invalidate to show it. A rejected window token gets one retry with the other
 * overlay window type.
 */
package com.lantarex.annotations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.view.WindowManager.LayoutParams;

class AnnotationOverlay {

  private static final String TAG = "AnnotationOverlay";
  public static final String WINDOW_SERVICE = "window";
  /**
   * Null means no overlay is attached; volatile so calls from other threads see the view stored by
   * add.
   */
  private static volatile View overlayView;

  public static void invalidate() {
    View view = overlayView;
    if(view != null) {
      // postInvalidate queues the redraw on the UI thread, so this may be called from any thread;
      // it does nothing when no overlay is attached.
      view.postInvalidate();
    }
  }

  public static void addOverlayView(Context context) {
    addOverlayView(context, 0, null);
  }

  public static void addOverlayView(Context context, int retry, LayoutParams lp) {
    // A second add while an overlay is attached is ignored, so at most one view is put up.
    if (overlayView != null) {
      return;
    }

    try {
      View view = new OverlayView(context);
      view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

      final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
      if(lp == null) {
        lp = getOverlayLayoutParams(wm);
      }

      wm.addView(view, lp);
      // Stored only after addView succeeds, so any failure leaves the field null and a later call
      // can try again.
      overlayView = view;

      Log.d(TAG, "added annotation overlay view");
    }
    catch(SecurityException e) {
      Log.i(TAG, "annotation overlay disallowed: " + e);
    }
    catch(BadTokenException e) {
      // retry is 0 on the first call and 1 on the recursive one, so only one fallback is tried.
      // For example, the default SYSTEM_OVERLAY params are retried as APPLICATION_OVERLAY, and a
      // second failure only logs.
      if (retry == 0 && lp != null) {
        Log.e(TAG, "annotation add overlay failed (bad token): " + e);
        if (lp.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
          // this type looks likely unsupported so try a different one
          lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        } else {
          lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        Log.i(TAG, "annotation type retry: " + lp.type);
        AnnotationOverlay.addOverlayView(context, 1, lp);
      } else {
        Log.e(TAG, "adding overlay failed (bad token): " + e);
      }
    }
    catch(Throwable t) {
      Log.e(TAG, "adding overlay failed: " + t);
    }
  }

  public static void removeOverlayView(Context context) {
    View view = overlayView;
    if(view != null) {
      final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
      wm.removeView(view);
      // Cleared so a later addOverlayView can attach a new view.
      overlayView = null;
    }
  }

  @SuppressWarnings("deprecation")
  private static final LayoutParams getOverlayLayoutParams(WindowManager wm) {
    Point point = new Point();
    wm.getDefaultDisplay().getRealSize(point);

    // Sized to the real display size and pinned top-left; the flags let touches and focus pass
    // through to the windows below.
    LayoutParams lp = new LayoutParams(point.x, point.y,
        LayoutParams.TYPE_SYSTEM_OVERLAY,
        LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT);
    lp.gravity = Gravity.TOP | Gravity.LEFT;
    return lp;
  }

  private static final class OverlayView extends View {

    private final Xfermode SRC = new PorterDuffXfermode(PorterDuff.Mode.SRC);
    /**
     * One Paint is shared across annotations, and width, colour and transfer mode are set again
     * for each one, so nothing carries over from the previous annotation.
     */
    private final Paint mAnnotationPaint = new Paint();

    public OverlayView(Context context) {
      super(context);

      mAnnotationPaint.setStrokeCap(Paint.Cap.ROUND);
      mAnnotationPaint.setStrokeJoin(Paint.Join.ROUND);
      mAnnotationPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      // The array is fetched once per draw, so a publish made during drawing only shows on the
      // next frame.
      for(Annotation annotation : Annotations.getAnnotations()) {

        switch(annotation.getType()) {
          case LINE_SEQUENCE:
            LineSequenceAnnotation lineSequenceAnnotation = (LineSequenceAnnotation)annotation;

            mAnnotationPaint.setStrokeWidth(lineSequenceAnnotation.getWidth());
            mAnnotationPaint.setColor(lineSequenceAnnotation.getColour());

            // Null keeps the default compositing; SRC writes the colour, alpha included, straight
            // over the pixels beneath.
            if(annotation.applyByBlending()) {
              mAnnotationPaint.setXfermode(null);
            }
            else {
              mAnnotationPaint.setXfermode(SRC);
            }

            canvas.drawPath(lineSequenceAnnotation.getPath(), mAnnotationPaint);

            break;
        } // end-switch

      } // end-for

    }
  }
}
