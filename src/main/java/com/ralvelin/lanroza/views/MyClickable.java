/*
 * Abstract clickable text span that draws its text in a color resource resolved through the given
 * context, with no underline; subclasses supply onClick.
 */
package com.ralvelin.lanroza.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class MyClickable extends ClickableSpan {
    private Context mContext;
    private int color;

    public MyClickable(Context context, int color) {
        mContext = context;
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ContextCompat.getColor(mContext, color));
        ds.setUnderlineText(false);
    }
}
