package com.ralvelin.lanroza.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable span drawn in one colour without an underline; subclasses handle the click.
 * The colour may be a colour resource id (0x7f......) or a resolved ARGB colour.
 */
public abstract class ClickableColorSpan extends ClickableSpan {
    private final int color;

    public ClickableColorSpan(int color, Context context) {
        this.color = (color >>> 24) == 0x7f ? ContextCompat.getColor(context, color) : color;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
