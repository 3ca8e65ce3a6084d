/*
 * Coloured clickable span for a sentence. A tap performs a click on the holder's sentenceView, as
 * FollowReadClickableSpan does, while ClickableColorSpan applies the given colour.
 */
package com.lanroza.activity;

import android.content.Context;
import android.view.View;

import com.ralvelin.lanroza.views.ClickableColorSpan;

class FollowReadColorSpan extends ClickableColorSpan {

    final FollowReadActivity.SentenceAdapter.SentenceHolder holder;

    /**
     * The colour and the context go to the superclass; the adapter is not stored.
     */
    FollowReadColorSpan(FollowReadActivity.SentenceAdapter adapter, int color, Context context,
                        FollowReadActivity.SentenceAdapter.SentenceHolder sentenceHolder) {
        super(color, context);
        holder = sentenceHolder;
    }

    @Override
    public void onClick(View view) {
        holder.sentenceView.performClick();
    }

}
