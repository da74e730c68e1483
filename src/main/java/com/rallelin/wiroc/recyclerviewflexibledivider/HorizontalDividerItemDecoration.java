/*
 * Separates list rows with a grey line. getItemOffsets reserves size pixels under every item, and
 * onDraw paints a rectangle of that height into that gap across the list's padded width. The
 * Builder fixes the colour and size before construction, and the decoration's fields are final, so
 * changing them needs a new instance.
 */
package com.rallelin.wiroc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a thin horizontal line below each item of a vertical RecyclerView.
 */
public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint;
    private final int size;

    private HorizontalDividerItemDecoration(Builder builder) {
        paint = new Paint();
        paint.setColor(builder.color);
        paint.setStyle(Paint.Style.FILL);
        size = builder.size;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, size);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding the bottom margin and translationY keeps the line attached to the row while
            // the row is offset or animating.
            int top = child.getBottom() + params.bottomMargin + (int) child.getTranslationY();
            c.drawRect(left, top, right, top + size, paint);
        }
    }

    public static class Builder {

        private int color = Color.rgb(0xDD, 0xDD, 0xDD);
        private int size;

        public Builder(Context context) {
            // About one dp in pixels, never below 1: density 2.75 rounds to 3, and 0.4 would round
            // to 0 and is raised to 1.
            size = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        }

        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(this);
        }
    }
}
