// Stand-in for the MPAndroidChart BarChart: a View that keeps its BarData and draws plain bars
// (one rectangle per entry, scaled to the largest value), x labels, values, legend and description.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends View {

    private final YAxis axisLeft = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private BarData data;
    private String description = "";
    private int maxVisibleValueCount = 100;
    private boolean pinchZoom;
    private boolean drawBarShadow;
    private boolean drawGridBackground = true;
    private float phaseY = 1f;
    private ValueAnimator animator;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
        invalidate();
    }

    /**
     * Only stores the flag, since this stub handles no touch and nothing zooms, whereas
     * MPAndroidChart charts scale with pinch gestures.
     */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Animates the bars growing from the bottom over the given time. */
    public void animateY(int durationMillis) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /** Removes the data. */
    public void clear() {
        // Afterwards this stub still draws the grid and the description and shows no message,
        // whereas MPAndroidChart draws its no-data text instead of the chart.
        data = null;
        invalidate();
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float labelSize = 10f * density;
        paint.setTextSize(labelSize);
        float lineHeight = paint.getFontSpacing();

        boolean labelsTop = xAxis.isEnabled() && xAxis.getPosition() != XAxis.XAxisPosition.BOTTOM
                && xAxis.getPosition() != XAxis.XAxisPosition.BOTTOM_INSIDE;
        boolean labelsBottom = xAxis.isEnabled() && xAxis.getPosition() != XAxis.XAxisPosition.TOP
                && xAxis.getPosition() != XAxis.XAxisPosition.TOP_INSIDE;
        float left = getPaddingLeft() + 4 * density;
        float right = getWidth() - getPaddingRight() - 4 * density;
        float top = getPaddingTop() + lineHeight + (labelsTop ? lineHeight : 0);
        float bottom = getHeight() - getPaddingBottom() - lineHeight - (labelsBottom ? lineHeight : 0);
        if (right <= left || bottom <= top) {
            return;
        }

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, paint);
        }
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(density);
        // Only grid lines are drawn here and the left axis gets no value labels, unlike
        // MPAndroidChart, which labels it.
        if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
            for (int i = 0; i <= 4; i++) {
                float y = bottom - (bottom - top) * i / 4f;
                canvas.drawLine(left, y, right, y, paint);
            }
        }
        canvas.drawLine(left, bottom, right, bottom, paint);

        if (data != null) {
            drawBars(canvas, left, top, right, bottom, density, lineHeight, labelsTop, labelsBottom);
        }

        paint.setTextSize(labelSize);
        paint.setStyle(Paint.Style.FILL);
        float footer = getHeight() - getPaddingBottom() - paint.descent();
        if (description != null && description.length() > 0) {
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, right, footer, paint);
        }
        if (legend.isEnabled() && data != null) {
            paint.setTextAlign(Paint.Align.LEFT);
            float x = left;
            float box = labelSize * 0.8f;
            for (BarDataSet dataSet : data.getDataSets()) {
                paint.setColor(dataSet.getColor());
                canvas.drawRect(x, footer - box, x + box, footer, paint);
                x += box + density * 4;
                paint.setColor(Color.BLACK);
                canvas.drawText(dataSet.getLabel(), x, footer, paint);
                x += paint.measureText(dataSet.getLabel()) + density * 12;
            }
        }
    }

    private void drawBars(Canvas canvas, float left, float top, float right, float bottom, float density,
                          float lineHeight, boolean labelsTop, boolean labelsBottom) {
        List<String> xVals = data.getXVals();
        List<BarDataSet> dataSets = data.getDataSets();
        int slots = xVals.size();
        int entryCount = 0;
        for (BarDataSet dataSet : dataSets) {
            for (BarEntry entry : dataSet.getEntries()) {
                slots = Math.max(slots, entry.getXIndex() + 1);
            }
            entryCount += dataSet.getEntries().size();
        }
        if (slots == 0 || dataSets.isEmpty()) {
            return;
        }
        float max = data.getYMax();
        float slotWidth = (right - left) / slots;
        float height = bottom - top;
        boolean drawValues = entryCount <= maxVisibleValueCount;

        for (int s = 0; s < dataSets.size(); s++) {
            BarDataSet dataSet = dataSets.get(s);
            float barRoom = slotWidth * (1f - dataSet.getBarSpacePercent() / 100f);
            float barWidth = barRoom / dataSets.size();
            paint.setTextSize(dataSet.getValueTextSize() * density);
            paint.setTextAlign(Paint.Align.CENTER);
            for (BarEntry entry : dataSet.getEntries()) {
                float barLeft = left + entry.getXIndex() * slotWidth + (slotWidth - barRoom) / 2f + s * barWidth;
                // A negative value gives an empty bar at the baseline here, whereas MPAndroidChart
                // draws it below zero.
                float barTop = max > 0 ? bottom - height * Math.max(entry.getVal(), 0f) / max * phaseY : bottom;
                if (drawBarShadow) {
                    paint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(barLeft, top, barLeft + barWidth, bottom, paint);
                }
                paint.setColor(dataSet.getColor());
                rect.set(barLeft, barTop, barLeft + barWidth, bottom);
                canvas.drawRect(rect, paint);
                if (drawValues) {
                    paint.setColor(Color.DKGRAY);
                    canvas.drawText(formatValue(entry.getVal()), rect.centerX(), barTop - paint.descent() - density * 2, paint);
                }
            }
        }

        if (!xAxis.isEnabled() || xVals.isEmpty()) {
            return;
        }
        paint.setTextSize(10f * density);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
        float widest = 0f;
        for (String label : xVals) {
            widest = Math.max(widest, paint.measureText(label));
        }
        float needed = widest + xAxis.getSpaceBetweenLabels() * paint.measureText("h");
        int step = Math.max(1, (int) Math.ceil(needed / slotWidth));
        for (int i = 0; i < xVals.size(); i += step) {
            float x = left + slotWidth * (i + 0.5f);
            if (labelsBottom) {
                canvas.drawText(xVals.get(i), x, bottom + lineHeight - paint.descent(), paint);
            }
            if (labelsTop) {
                canvas.drawText(xVals.get(i), x, top - paint.descent(), paint);
            }
        }
    }

    private static String formatValue(float value) {
        return value == (long) value ? String.valueOf((long) value) : String.format("%.1f", value);
    }
}
