/*
 * Draws a column of cnt volume bars in one of two styles. The setters store the count, and
 * setVolice_1 also stores the style, then they call postInvalidate so they can be used from any
 * thread. onDraw rebuilds every bar's rectangle from its index in dp and converts it to pixels.
 */
package com.ralvelin.lanroza.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.ralvelin.lanroza.R;

import cn.zalnera.AppUtils;

public class VoiceUpDownView extends View {
    private Paint mPaint;
    private Context mContext;
    private int cnt = 0;
    private int alpha;

    private int barRight;
    private int barTop;
    private int barBottom;
    private int baseLeft = 55;
    private int baseRight = 65;
    private int baseTop = 126;
    private int baseBottom = 132;
    private int show_type = 0;

    public VoiceUpDownView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public VoiceUpDownView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public VoiceUpDownView(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < cnt; i++) {
            mPaint = new Paint();
            float left;
            // Style 1 draws left-aligned bars 10dp wide and 6dp tall, each one 10dp higher and 20
            // alpha fainter than the last. Bar 0 spans 110 to 116dp at alpha 255, and bar 2 spans
            // 90 to 96dp at alpha 215.
            if (show_type == 1) {
                alpha = 255 - i * 20;
                mPaint.setColor(ContextCompat.getColor(mContext, R.color.gold));
                mPaint.setAlpha(alpha);
                barTop = 110 - i * 10;
                barBottom = 116 - i * 10;
                barRight = 10;
                left = 0.0f;

            } else {
                // The other style draws bars starting 55dp from the left that grow 5dp wider and
                // 12dp higher per index. Bar 0 spans 55 to 65dp by 126 to 132dp, and bar 2 spans
                // 55 to 75dp by 102 to 108dp.
                mPaint.setColor(ContextCompat.getColor(mContext, R.color.sec_main));
                barRight = baseRight + (i * 5);
                barTop = baseTop - (i * 12);
                barBottom = baseBottom - (i * 12);
                left = AppUtils.dpToPx(mContext, baseLeft);
            }

            canvas.drawRect(left, AppUtils.dpToPx(mContext, barTop),
                    AppUtils.dpToPx(mContext, barRight), AppUtils.dpToPx(mContext, barBottom), mPaint);
        }
    }

    public void setVolice(int cnt, VoiceUpDownView voiceUpDownView) {
        if (this.cnt != cnt) {
            this.cnt = cnt;
            postInvalidate();
        }
    }

    //按指定的显示样式更新音量条数
    public void setVolice_1(int cnt, VoiceUpDownView voiceUpDownView, int show_type) {
        // The style is only stored when the count changes, so a call with the same count but a new
        // show_type leaves the drawing as it is.
        if (this.cnt != cnt) {
            this.cnt = cnt;
            this.show_type = show_type;
            alpha = 100;
            postInvalidate();
        }
    }
}
