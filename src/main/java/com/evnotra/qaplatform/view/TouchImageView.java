/*
 * Shows an image fitted and centred, then lets touch gestures zoom and pan it by editing one
 * Matrix that is applied as the image matrix. Touch events feed a scale detector and a gesture
 * detector: pinches and double taps go through zoomBy, and drags go through postTranslate. Both
 * paths end in keepImageInView, which clamps the mapped image rectangle against the view.
 * resetZoom rebuilds the fit whenever the bitmap or the view size changes, and
 * canScrollHorizontally reads the same rectangle.
 */
package com.evnotra.qaplatform.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image and lets the user zoom it: pinch to scale, double tap to zoom in
 * or back out, drag to pan a zoomed image.
 */
public class TouchImageView extends ImageView {
    /**
     * Upper bound for mZoom, four times the fitted size; the lower bound of 1 is fixed in zoomBy.
     */
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private final Matrix mMatrix = new Matrix();
    // Zoom relative to the fitted image: 1 is fitted.
    private float mZoom = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only takes effect with the MATRIX scale type; any other type lays the
        // drawable out itself.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles: any zoom above the fit returns to the fit, and a fitted
                // image doubles around the tap point.
                if (isZoomed()) {
                    resetZoom();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (isZoomed()) {
                    // distanceX and distanceY are the old position minus the new, so they are
                    // negated to move the image with the finger. A fitted image does not pan.
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    keepImageInView();
                }
                return true;
            }
        });
    }

    public boolean isZoomed() {
        return mZoom > 1f;
    }

    /** Fits the image to the view again. */
    public void resetZoom() {
        mZoom = 1f;
        Drawable d = getDrawable();
        // Before layout the size is 0 and there is nothing to fit yet. mZoom is still reset, and
        // onSizeChanged calls this again once the view has a size.
        if (d == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // CENTER scales uniformly to the largest size that fits and then centres it. For example,
        // a 1000×500 image in a 500×500 view becomes 500×250, with 125 px left above and below.
        mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(mMatrix);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Always consumes the event, so the move and up events that follow keep reaching both
        // detectors.
        return true;
    }

    /** A zoomed image can pan while an edge of it lies beyond the view in that direction. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isZoomed()) {
            return false;
        }
        RectF r = imageRect();
        // The half-pixel slack absorbs float rounding, so an edge lying exactly on the view border
        // counts as reached.
        return direction > 0 ? r.right > getWidth() + 0.5f : r.left < -0.5f;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamps the zoom to the range 1 to MAX_ZOOM and then recomputes the factor that is
        // actually applied. For example, with mZoom 3 and a pinch factor of 2, the zoom clamps to
        // 4, so the matrix scales by 4/3 only.
        float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
        factor = zoom / mZoom;
        mZoom = zoom;
        mMatrix.postScale(factor, factor, focusX, focusY);
        keepImageInView();
    }

    /** Centres an image smaller than the view and keeps a larger one from leaving gaps. */
    private void keepImageInView() {
        RectF r = imageRect();
        mMatrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float shift(float start, float end, int size) {
        // When the image fits along this axis, it is centred. For example, start 10, end 110 and
        // size 300 give (300 - 100) / 2 - 10 = 90.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        // When the image is larger than the view, a gap at the start pulls the start back to 0, a
        // gap at the end pushes the end out to size, and otherwise there is no shift.
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    /**
     * Maps the drawable's bounds through the current matrix to give the image's rectangle in view
     * coordinates. With no drawable the rectangle is empty.
     */
    private RectF imageRect() {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d == null ? 0 : d.getIntrinsicWidth(), d == null ? 0 : d.getIntrinsicHeight());
        mMatrix.mapRect(r);
        return r;
    }
}
