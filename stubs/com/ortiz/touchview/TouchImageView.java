package com.ortiz.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Stand-in for TouchImageView (com.github.MikeOrtiz, not served here): an ImageView showing its
 * image fitted to the view, zoomed from 1x to 3x by a pinch or a double tap, panned by a drag
 * while zoomed; its listener hears each move, a single tap is a click, resetZoom fits it again.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 3f;

    /** Told each time the image is zoomed or moved. */
    public interface OnTouchImageViewListener {
        void onMove();
    }

    private final Matrix zoom = new Matrix();
    private float currentZoom = 1f;
    private OnTouchImageViewListener touchListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent first, MotionEvent current, float dx, float dy) {
                // No fling here, so a drag stops when the finger lifts; the library flings on.
                zoom.postTranslate(-dx, -dy);
                moved();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Jumps at once here; the library animates a double-tap zoom.
                zoomBy((currentZoom > 1f ? 1f : MAX_ZOOM) / currentZoom, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
        fit();
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    public void resetZoom() {
        zoom.reset();
        currentZoom = 1f;
        fit();
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        touchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float target = Math.max(1f, Math.min(MAX_ZOOM, currentZoom * factor));
        zoom.postScale(target / currentZoom, target / currentZoom, focusX, focusY);
        currentZoom = target;
        moved();
    }

    /** Keeps the zoomed view area covering the view, shows it, and tells the listener. */
    private void moved() {
        float[] values = new float[9];
        zoom.getValues(values);
        values[Matrix.MTRANS_X] = Math.max(getWidth() * (1f - currentZoom), Math.min(0f, values[Matrix.MTRANS_X]));
        values[Matrix.MTRANS_Y] = Math.max(getHeight() * (1f - currentZoom), Math.min(0f, values[Matrix.MTRANS_Y]));
        zoom.setValues(values);
        fit();
        if (touchListener != null) touchListener.onMove();
    }

    /** The image matrix: the drawable fitted to the view's centre, then the zoom. */
    private void fit() {
        Drawable drawable = getDrawable();
        if (zoom == null || drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return;
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postConcat(zoom);
        setImageMatrix(matrix);
    }
}
