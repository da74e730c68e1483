/*
 * Animates a white circle growing from a tapped point until it covers the view, then paints the
 * view fully white. startFromLocation converts screen coordinates to view-local ones and moves the
 * state to filling. It then runs a 400 ms accelerating animator: each update sets currentRadius
 * and redraws, and the animator's end moves the state to finished. onDraw picks what to paint from
 * the state alone. changeState is the single place that stores the state, invalidates and notifies
 * the listener.
 */
package com.rallelin.wiroc.customcontroll;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * Background that grows as a circle from a start point until it covers the view, reporting its
 * state (0 not started, 1 filling, 2 finished) to a listener.
 */
public class RevealBackgroundView extends View {

    public static final int STATE_NOT_STARTED = 0;
    public static final int STATE_FILL_STARTED = 1;
    public static final int STATE_FINISHED = 2;

    /**
     * Duration of the reveal in milliseconds.
     */
    private static final int FILL_TIME = 400;

    public interface OnStateChangeListener {
        void onStateChange(int state);
    }

    /**
     * Drives onDraw: nothing is painted in STATE_NOT_STARTED, the circle is painted while filling,
     * and a full rectangle once finished.
     */
    private int state = STATE_NOT_STARTED;
    private Paint fillPaint;
    private int currentRadius;
    private int startLocationX;
    private int startLocationY;
    private ValueAnimator revealAnimator;
    private OnStateChangeListener onStateChangeListener;

    public RevealBackgroundView(Context context) {
        super(context);
        init();
    }

    public RevealBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RevealBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    /** Starts the reveal from the given screen location (x, y). */
    public void startFromLocation(int[] tapLocationOnScreen) {
        int[] ownLocation = new int[2];
        getLocationOnScreen(ownLocation);
        // getLocationOnScreen gives the view's own top-left on screen, and subtracting it makes
        // the start point local, e.g. a tap at (150, 600) on a view at (0, 500) starts at (150,
        // 100).
        startLocationX = tapLocationOnScreen[0] - ownLocation[0];
        startLocationY = tapLocationOnScreen[1] - ownLocation[1];
        changeState(STATE_FILL_STARTED);
        // The final radius is the view diagonal plus the larger offset of the start point from the
        // view's origin, so the circle reaches every corner even when the tap lies off the view. A
        // 300 x 400 view started at (100, 50) grows to 500 + 100 = 600.
        revealAnimator = ValueAnimator.ofInt(0, (int) Math.hypot(getWidth(), getHeight()) + Math.max(
                Math.abs(startLocationX), Math.abs(startLocationY)));
        revealAnimator.setDuration(FILL_TIME);
        // Accelerating, so the circle starts slowly and speeds up toward the end.
        revealAnimator.setInterpolator(new AccelerateInterpolator());
        revealAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentRadius = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also fires after cancel, so showFinished and the natural end both
                // lead here; changeState ignores the second, identical transition.
                changeState(STATE_FINISHED);
            }
        });
        revealAnimator.start();
    }

    /** Skips the animation and shows the filled background. */
    public void showFinished() {
        // null until startFromLocation has run; calling this first simply jumps from not started
        // to finished.
        if (revealAnimator != null) {
            revealAnimator.cancel();
        }
        changeState(STATE_FINISHED);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == STATE_FINISHED) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
        } else if (state == STATE_FILL_STARTED) {
            canvas.drawCircle(startLocationX, startLocationY, currentRadius, fillPaint);
        }
    }

    private void changeState(int state) {
        // Repeated states are dropped, so the listener hears each state only when it actually
        // changes.
        if (this.state == state) {
            return;
        }
        this.state = state;
        invalidate();
        if (onStateChangeListener != null) {
            onStateChangeListener.onStateChange(state);
        }
    }
}
