// Stand-in for the circle menu's CircleLayout: lays its children out on a circle, lets the user turn
// the circle by dragging (when isRotating), brings a tapped item to firstChildPosition, keeps the
// selected item and reports to its listeners. Attributes: circleBackground (drawable reference),
// firstChildPosition (degrees, 0 = east, 90 = south, 180 = west, 270 = north), isRotating, speed
// (degrees per 16 ms frame of the turning animation).
//
// A tap on a child, synchronously: OnRotationStartListener (when the circle has to turn), then
// OnItemSelectedListener (when the selection changes), OnItemClickListener and OnCenterClickListener;
// the circle then turns the child to firstChildPosition and calls OnRotationFinishedListener at the
// end. A tap in the middle of the circle calls OnCenterClickListener. A drag turns the circle
// (OnRotationStartListener); on release the nearest child turns to firstChildPosition and becomes
// selected (OnItemSelectedListener, OnRotationFinishedListener).
package com.quavifen.circlemenu.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.quavifen.circlemenu.R;

public class CircleLayout extends ViewGroup {

    public interface OnItemSelectedListener {
        void onItemSelected(View view, String name, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, String name);
    }

    public interface OnRotationFinishedListener {
        void onRotationFinished(View view, String name);
    }

    public interface OnRotationStartListener {
        void onRotationStart();
    }

    public interface OnCenterClickListener {
        void onCenterClick();
    }

    private static final long FRAME_MILLIS = 16;

    private OnItemSelectedListener onItemSelectedListener;
    private OnItemClickListener onItemClickListener;
    private OnRotationFinishedListener onRotationFinishedListener;
    private OnRotationStartListener onRotationStartListener;
    private OnCenterClickListener onCenterClickListener;

    private float firstChildPosition = 270;
    private boolean rotating = true;
    private int speed = 25;

    private float angle;
    private int selectedPosition;
    private ValueAnimator animator;

    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastTouchAngle;
    private boolean dragging;

    private final OnClickListener childClickListener = new OnClickListener() {
        @Override
        public void onClick(View child) {
            onChildClick(child);
        }
    };

    public CircleLayout(Context context) {
        this(context, null);
    }

    public CircleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleLayout, defStyleAttr, 0);
            int background = a.getResourceId(R.styleable.CircleLayout_circleBackground, 0);
            if (background != 0) {
                setBackgroundResource(background);
            }
            firstChildPosition = a.getInt(R.styleable.CircleLayout_firstChildPosition, (int) firstChildPosition);
            rotating = a.getBoolean(R.styleable.CircleLayout_isRotating, rotating);
            speed = Math.max(1, a.getInt(R.styleable.CircleLayout_speed, speed));
            a.recycle();
        }
        angle = firstChildPosition;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnRotationFinishedListener(OnRotationFinishedListener listener) {
        onRotationFinishedListener = listener;
    }

    public void setOnRotationStartListener(OnRotationStartListener listener) {
        onRotationStartListener = listener;
    }

    public void setOnCenterClickListener(OnCenterClickListener listener) {
        onCenterClickListener = listener;
    }

    public View getSelectedItem() {
        return selectedPosition < getChildCount() ? getChildAt(selectedPosition) : null;
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        super.addView(child, index, params);
        child.setOnClickListener(childClickListener);
    }

    private static String nameOf(View child) {
        return child instanceof CircleImageView ? ((CircleImageView) child).getName() : null;
    }

    private void onChildClick(View child) {
        int position = indexOfChild(child);
        if (position < 0) {
            return;
        }
        stopAnimation();
        boolean turn = rotating && Math.abs(angleToFront(position)) > 0.5f;
        if (turn && onRotationStartListener != null) {
            onRotationStartListener.onRotationStart();
        }
        if (position != selectedPosition || turn) {
            select(position);
        }
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(child, nameOf(child));
        }
        if (onCenterClickListener != null) {
            onCenterClickListener.onCenterClick();
        }
        if (turn) {
            turnToFront(position, false);
        }
    }

    private void select(int position) {
        selectedPosition = position;
        View child = getChildAt(position);
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(child, nameOf(child), position);
        }
    }

    private void rotationFinished() {
        View child = getSelectedItem();
        if (child != null && onRotationFinishedListener != null) {
            onRotationFinishedListener.onRotationFinished(child, nameOf(child));
        }
    }

    private static float normalize(float degrees) {
        float d = degrees % 360f;
        return d < 0 ? d + 360f : d;
    }

    /** Signed turn in (-180, 180] that brings the given child to firstChildPosition. */
    private float angleToFront(int position) {
        float d = normalize(firstChildPosition - childAngle(position));
        return d > 180f ? d - 360f : d;
    }

    private float childAngle(int position) {
        return normalize(angle + position * 360f / getChildCount());
    }

    private int nearestToFront() {
        int nearest = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (Math.abs(angleToFront(i)) < Math.abs(angleToFront(nearest))) {
                nearest = i;
            }
        }
        return nearest;
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void turnToFront(final int position, final boolean selectAtEnd) {
        float delta = angleToFront(position);
        final float from = angle;
        animator = ValueAnimator.ofFloat(0f, delta);
        animator.setDuration((long) (Math.abs(delta) / speed * FRAME_MILLIS));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setAngle(from + (Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                animator = null;
                if (selectAtEnd) {
                    select(position);
                }
                rotationFinished();
            }
        });
        animator.start();
    }

    private void setAngle(float degrees) {
        angle = normalize(degrees);
        positionChildren();
    }

    private float touchAngle(MotionEvent event) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        return (float) Math.toDegrees(Math.atan2(event.getY() - cy, event.getX() - cx));
    }

    private void startTouch(MotionEvent event) {
        stopAnimation();
        downX = event.getX();
        downY = event.getY();
        lastTouchAngle = touchAngle(event);
        dragging = false;
    }

    private boolean startDragIfMoved(MotionEvent event) {
        if (!dragging && rotating && getChildCount() > 0
                && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
            dragging = true;
            lastTouchAngle = touchAngle(event);
            getParent().requestDisallowInterceptTouchEvent(true);
            if (onRotationStartListener != null) {
                onRotationStartListener.onRotationStart();
            }
        }
        return dragging;
    }

    private void endDrag() {
        dragging = false;
        int nearest = nearestToFront();
        if (Math.abs(angleToFront(nearest)) > 0.5f) {
            turnToFront(nearest, true);
        } else {
            select(nearest);
            rotationFinished();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                return startDragIfMoved(event);
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (startDragIfMoved(event)) {
                    float touch = touchAngle(event);
                    setAngle(angle + touch - lastTouchAngle);
                    lastTouchAngle = touch;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    endDrag();
                } else if (isInCentre(event.getX(), event.getY()) && onCenterClickListener != null) {
                    onCenterClickListener.onCenterClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    endDrag();
                }
                return true;
            default:
                return true;
        }
    }

    private int largestChildSize() {
        int largest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            largest = Math.max(largest, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
        }
        return largest;
    }

    private float radius() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0f, (Math.min(width, height) - largestChildSize()) / 2f);
    }

    private boolean isInCentre(float x, float y) {
        float inner = radius() - largestChildSize() / 2f;
        return Math.hypot(x - getWidth() / 2f, y - getHeight() / 2f) < inner;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int size = largestChildSize() * 3;
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        positionChildren();
    }

    private void positionChildren() {
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = radius();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            double rad = Math.toRadians(childAngle(i));
            int x = Math.round(cx + radius * (float) Math.cos(rad) - child.getMeasuredWidth() / 2f);
            int y = Math.round(cy + radius * (float) Math.sin(rad) - child.getMeasuredHeight() / 2f);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }
}
