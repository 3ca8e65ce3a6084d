/*
 * Reserves size pixels after each child in getItemOffsets, then fills that reserved strip with one
 * colour in onDraw. Any orientation value other than 0 behaves as vertical.
 */
package com.ralvelin.lanroza.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a gap of the given size after each item and fills it with one colour: to the right of
 * the item for orientation 0 (HORIZONTAL), below it for orientation 1 (VERTICAL).
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DividerDecoration(int orientation, int size, int color) {
        this.orientation = orientation;
        this.size = size;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        if (orientation == HORIZONTAL) {
            // Every item, the last one included, gets the gap on its right.
            outRect.set(0, 0, size, 0);
        } else {
            outRect.set(0, 0, 0, size);
        }
    }

    /**
     * onDraw paints beneath the children, so the colour shows only in the reserved strips.
     */
    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == HORIZONTAL) {
                // The strip starts past the right margin, where the reserved offset begins. A
                // child ending at 300 with a margin of 8 and a size of 2 fills 308 to 310.
                int left = child.getRight() + lp.rightMargin;
                c.drawRect(left, child.getTop(), left + size, child.getBottom(), paint);
            } else {
                // Same as the horizontal case, measured down from the bottom margin.
                int top = child.getBottom() + lp.bottomMargin;
                c.drawRect(child.getLeft(), top, child.getRight(), top + size, paint);
            }
        }
    }
}
