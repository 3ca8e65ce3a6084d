/*
 * Draws one stroke under every laid-out line after the normal text is drawn, running from that
 * line's left edge to its right edge. The paint starts in the text colour and can be recoloured.
 */
package com.ralvelin.lanroza.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws a line of its own colour under the text of each line.
 */
public class UnderLineTextView extends TextView {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public UnderLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        // The stroke is one density-independent pixel thick, e.g. 3 px at density 3.
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        // The colour is read once here, so later text colour changes do not reach the line; only
        // setUnderLineColor does.
        linePaint.setColor(getCurrentTextColor());
    }

    public void setUnderLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        // Before the first measure there is no layout, and so nothing to underline.
        if (layout == null) {
            return;
        }
        // The line sits two stroke widths below the baseline, e.g. 6 px below it when the stroke
        // is 3 px.
        float offset = linePaint.getStrokeWidth() * 2;
        for (int i = 0; i < layout.getLineCount(); i++) {
            // Layout coordinates leave out padding, so the total top and left padding shift them
            // into view coordinates.
            float y = getTotalPaddingTop() + layout.getLineBaseline(i) + offset;
            float left = getTotalPaddingLeft() + layout.getLineLeft(i);
            float right = getTotalPaddingLeft() + layout.getLineRight(i);
            canvas.drawLine(left, y, right, y, linePaint);
        }
    }
}
