/*
 * Shows an image fitted inside the view and lets the user pinch-zoom it between 1x and 4x and drag
 * it while zoomed. Two matrices are kept apart. baseMatrix is the centre-fit that resetZoom
 * computes whenever the image or the size changes; zoomMatrix holds the user's scaling and panning
 * in view coordinates. applyMatrix multiplies them into drawMatrix and nudges the result so the
 * image never leaves a gap it could fill. It stores that nudge back into zoomMatrix and hands
 * drawMatrix to the ImageView, which needs scale type MATRIX for it to take effect.
 */
package com.rallelin.wiroc.customcontroll;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image to the view and lets the user pinch to zoom (1x to 4x) and drag
 * the zoomed image, keeping it within the view.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    /**
     * Fit-to-view transform, rebuilt only in resetZoom.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * Accumulated user zoom and pan, applied after baseMatrix.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    /**
     * Current total zoom relative to the fit, kept within MIN_SCALE..MAX_SCALE.
     */
    private float zoom = 1f;
    private float lastX, lastY;
    /**
     * Pointer whose movement pans the image; -1 when no finger is down.
     */
    private int activePointerId = -1;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Clamps the total zoom rather than the step, then rescales the step to match: at
                // zoom 3.5 a pinch factor of 1.5 is cut to 4 / 3.5 ≈ 1.14.
                float newZoom = Math.max(MIN_SCALE, Math.min(MAX_SCALE, zoom * factor));
                factor = newZoom / zoom;
                zoom = newZoom;
                // Scales about the fingers' focus point, so the spot between them stays under the
                // fingers.
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image makes the old fit and zoom meaningless, so both start over.
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so a resize also drops any zoom.
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so pinches are tracked while the switch below
        // handles panning.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Chooses which pointer keeps panning: when pointer index 0 lifts, index 1 takes
                // over; otherwise index 0 is tracked. Resetting lastX/lastY stops the image
                // jumping when the tracked finger changes.
                int index = event.getActionIndex() == 0 && event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 1 : 0;
                activePointerId = event.getPointerId(index);
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                // The tracked pointer is not in this event, so the move is ignored.
                if (index < 0) {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                // Pans only while zoomed in and not mid-pinch; at 1x the image already fits, and
                // the correction would undo any drag.
                if (!scaleDetector.isInProgress() && zoom > MIN_SCALE) {
                    zoomMatrix.postTranslate(x - lastX, y - lastY);
                    applyMatrix();
                }
                // Updated even when not panning, so the next drag starts from the current finger
                // position.
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                break;
        }
        // While zoomed in, keep the pager from taking the drag.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(zoom > MIN_SCALE || event.getPointerCount() > 1);
        }
        // Always consumes the event, so the detector keeps receiving the whole gesture.
        return true;
    }

    private void resetZoom() {
        if (zoomMatrix == null) {
            // Called from the ImageView constructor, before this class's fields exist.
            return;
        }
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        zoom = 1f;
        zoomMatrix.reset();
        baseMatrix.reset();
        // With no drawable, no laid-out size or no intrinsic size, the matrices stay at identity
        // and no image matrix is set.
        if (drawable == null || width <= 0 || height <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, width, height);
        // CENTER scales uniformly to fit inside the view and centres the result, e.g. a 400 x 200
        // image in a 200 x 200 view becomes 200 x 100 with 50 px above and below.
        baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    /** Combines fit and zoom, and pulls the image back so no gap shows where it could fill the view. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        // Maps the image rectangle through the combined matrix to learn where the image lands in
        // the view.
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(bounds);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = correction(bounds.left, bounds.right, width);
        float dy = correction(bounds.top, bounds.bottom, height);
        // The correction also goes into zoomMatrix, so the next gesture builds on the corrected
        // position rather than snapping back.
        if (dx != 0 || dy != 0) {
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }

    /**
     * Shift along one axis. A content span no longer than the view is centred, e.g. span 0..100 in
     * 200 moves by 50. A longer span moves only far enough to close a gap at either edge, e.g. a
     * start of 30 moves by -30.
     */
    private static float correction(float start, float end, float size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
