// Stand-in for FlycoTabLayout's MsgView: the round unread badge on a tab.
package com.flyco.tablayout.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

public class MsgView extends TextView {
    private final GradientDrawable round = new GradientDrawable();

    public MsgView(Context context) {
        super(context);
        round.setCornerRadius(1000f);
        round.setColor(Color.RED);
        setBackground(round);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(10f);
    }

    @Override
    public void setBackgroundColor(int color) {
        round.setColor(color);
        invalidate();
    }
}
