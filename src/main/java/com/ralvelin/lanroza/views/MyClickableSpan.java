/*
 * Clickable text span whose click does nothing and whose text is drawn without underline, in the
 * color resource passed in, or in orange when none is given.
 */
package com.ralvelin.lanroza.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.ralvelin.lanroza.R;

public class MyClickableSpan extends ClickableSpan {
    private Context mContext;
    private int color;

    public MyClickableSpan(Context context) {
        mContext = context;
    }

    public MyClickableSpan(Context context, int color) {
        mContext = context;
        this.color = color;
    }

    @Override
    public void onClick(@NonNull View widget) {

    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        Log.d("", "updateDrawState: " + color);
        // color holds a resource id; the one-argument constructor leaves it 0, so any value not
        // above 0 falls back to R.color.orange.
        ds.setColor(color > 0 ? ContextCompat.getColor(mContext, color) : ContextCompat.getColor(mContext, R.color.orange));
        ds.setUnderlineText(false); //去掉下划线
    }
}
