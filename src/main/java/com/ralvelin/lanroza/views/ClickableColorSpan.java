package com.ralvelin.lanroza.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A clickable span drawn in one colour (a resolved ARGB colour) without an underline; subclasses
 * handle the click.
 */
public abstract class ClickableColorSpan extends ClickableSpan {
    private final int color;

    public ClickableColorSpan(int color, Context context) {
        this.color = color;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
