package com.lanroza.activity;

import android.content.Context;
import android.view.View;

import com.ralvelin.lanroza.views.ClickableColorSpan;

class FollowReadClickableSpan2 extends ClickableColorSpan {
    final FollowReadActivity.ReadAdapter.ViewHolder holder;

    FollowReadClickableSpan2(FollowReadActivity.ReadAdapter adapter, int linkColor, Context context, FollowReadActivity.ReadAdapter.ViewHolder holder2) {
        super(linkColor, context);
        this.holder = holder2;
    }

    /**
     * Forwards a tap on the span to the row's clickView, so both run the same handler.
     */
    @Override
    public void onClick(View view) {
        holder.clickView.performClick();
    }
}
