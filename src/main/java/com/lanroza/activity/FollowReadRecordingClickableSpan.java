/*
 * A colored clickable span in a follow-read row that forwards its click to the row's clickView, so
 * tapping the linked text acts like tapping that view. The adapter argument is not stored.
 */
package com.lanroza.activity;

import android.content.Context;
import android.view.View;

import com.ralvelin.lanroza.views.ClickableColorSpan;

class FollowReadRecordingClickableSpan extends ClickableColorSpan {
    final FollowReadActivity.ReadAdapter.ViewHolder holder;

    FollowReadRecordingClickableSpan(FollowReadActivity.ReadAdapter adapter, int linkColor, Context context, FollowReadActivity.ReadAdapter.ViewHolder holder) {
        super(linkColor, context);
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        holder.clickView.performClick();
    }
}
