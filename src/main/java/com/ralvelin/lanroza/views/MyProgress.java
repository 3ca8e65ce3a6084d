/*
 * ProgressBar that draws a string centred over the bar in black text at 14sp, converted to pixels
 * by AppUtils.spToPx. The string comes from the public setText(String). setProgress resets it to
 * empty before updating the bar, so any text must be set again after each setProgress.
 */
package com.ralvelin.lanroza.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import cn.zalnera.AppUtils;

import com.ralvelin.lanroza.R;

public class MyProgress extends ProgressBar {
    String text;
    Paint mPaint;

    public MyProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        System.out.println("2");
        initText(context);
    }

    public MyProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        System.out.println("3");
        initText(context);
    }

    public MyProgress(Context context) {
        super(context);
        System.out.println("1");
        initText(context);
    }

    private void initText(Context mContext) {
        mPaint = new Paint();
        mPaint.setColor(ContextCompat.getColor(mContext, R.color.black));
    }

    private void setText() {
        int i = this.getProgress();
        setText(i);
    }

    private void setText(int i) {
        // Integer percent; e.g. progress 37 of max 50 gives 3700 / 50 = 74, shown as "74%".
        int j = i * 100 / this.getMax();
        this.setText(String.valueOf(j) + "%");
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setTextSize(AppUtils.spToPx(getContext(), 14));

        Rect bounds = new Rect();
        // text must be non-null here; it starts null and is first set by setText or setProgress.
        mPaint.getTextBounds(text, 0, text.length(), bounds);

        // Subtracting the bounds' centre centres the glyphs; bounds are measured from the
        // baseline, so centerY is negative and moves the baseline below the middle.
        int x = (getWidth() / 2) - bounds.centerX();
        int y = (getHeight() / 2) - bounds.centerY();

        canvas.drawText(this.text, x, y, mPaint);
    }

    @Override
    public synchronized void setProgress(int progress) {
        String s = "";
        this.setText(s);
        super.setProgress(progress);
    }

    public void setText(String s) {
        this.text = s;
    }
}
