/*
 * Draws a circular progress indicator and reports progress changes to an optional listener.
 * setProgress clamps the value, stores it and invalidates the view. onDraw then derives every
 * shape from the current padding box: a full grey disc, a blue wedge swept clockwise from the top,
 * a blue ring, and in the middle either the image or the percentage text. init builds the paints
 * once, and every constructor calls it, so they exist before the first draw. max is never
 * reassigned in this class, so it stays 100 and the divisions in onDraw never see zero.
 */
package com.rallelin.wiroc.customcontroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress view: a pie filled clockwise from the top in proportion to progress/max,
 * optionally with the percentage as text or an image in the middle.
 */
public class ProgressPieView extends View {

    /**
     * Each setProgress call sends either onProgressChanged or onProgressCompleted, never both.
     */
    public interface OnProgressListener {
        void onProgressChanged(int progress, int max);

        void onProgressCompleted();
    }

    private static final int DEFAULT_MAX = 100;

    private int max = DEFAULT_MAX;
    private int progress;
    private boolean showText = true;
    private boolean showImage;
    private Drawable image;
    private OnProgressListener onProgressListener;

    private final RectF innerBounds = new RectF();
    private Paint backgroundPaint;
    private Paint progressPaint;
    private Paint strokePaint;
    private Paint textPaint;
    /**
     * Pixels per dp, read once in init and used to scale the stroke width and the text size.
     */
    private float density;

    public ProgressPieView(Context context) {
        super(context);
        init();
    }

    public ProgressPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressPieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.rgb(0xE0, 0xE0, 0xE0));

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(Color.rgb(0x33, 0xB5, 0xE5));

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * density);
        strokePaint.setColor(Color.rgb(0x33, 0xB5, 0xE5));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
    }

    public void setOnProgressListener(OnProgressListener listener) {
        this.onProgressListener = listener;
    }

    /** Sets the progress (clamped to 0..max) and tells the listener. */
    public void setProgress(int progress) {
        // Clamps before storing, so 150 becomes 100 and -5 becomes 0; only the clamped value
        // reaches the listener.
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
        if (onProgressListener != null) {
            // Reaching max reports completion instead of a change, so a listener that only watches
            // onProgressChanged never sees 100 of 100. Setting the same value again still calls
            // the listener.
            if (this.progress == max) {
                onProgressListener.onProgressCompleted();
            } else {
                onProgressListener.onProgressChanged(this.progress, max);
            }
        }
    }

    public boolean isTextShowing() {
        return showText;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        invalidate();
    }

    public boolean isImageShowing() {
        return showImage;
    }

    public void setShowImage(boolean showImage) {
        this.showImage = showImage;
        invalidate();
    }

    public void setImageResource(int resId) {
        image = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring is drawn centred on the oval's edge, so insetting by the full stroke width
        // keeps it inside the view instead of clipped at the border.
        float inset = strokePaint.getStrokeWidth();
        // Side of the largest square inside the padding; left and top then centre it along the
        // longer axis, e.g. 200 x 100 with no padding gives size 100 and left 50.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        innerBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

        canvas.drawArc(innerBounds, 0, 360, true, backgroundPaint);
        // Starts at -90 degrees (12 o'clock) and sweeps clockwise; progress 25 of 100 gives a
        // 90-degree quarter wedge.
        canvas.drawArc(innerBounds, -90, 360f * progress / max, true, progressPaint);
        canvas.drawOval(innerBounds, strokePaint);

        if (showImage && image != null) {
            // The image gets a square half the disc's width, centred on the disc.
            int imageSize = (int) (innerBounds.width() / 2);
            int cx = (int) innerBounds.centerX();
            int cy = (int) innerBounds.centerY();
            image.setBounds(cx - imageSize / 2, cy - imageSize / 2, cx + imageSize / 2, cy + imageSize / 2);
            image.draw(canvas);
        } else if (showText) {
            // ascent is negative and descent positive, so subtracting their half-sum moves the
            // baseline down until the glyphs sit centred on the disc.
            float y = innerBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
            // Integer arithmetic truncates, e.g. 33 of 100 shows 33%. The multiplication comes
            // before the division, so small values are not rounded away to 0.
            canvas.drawText(progress * 100 / max + "%", innerBounds.centerX(), y, textPaint);
        }
    }
}
