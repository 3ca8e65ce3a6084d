/*
 * Clickable span that passes a tap on its text on to the holder's sentenceView, so tapping the
 * span acts like tapping the sentence row.
 */
package com.lanroza.activity;

import android.text.style.ClickableSpan;
import android.view.View;

class FollowReadClickableSpan extends ClickableSpan {

    final FollowReadActivity.SentenceAdapter.SentenceHolder holder;

    /**
     * The adapter argument is not kept; only the holder is needed.
     */
    FollowReadClickableSpan(FollowReadActivity.SentenceAdapter adapter,
                            FollowReadActivity.SentenceAdapter.SentenceHolder sentenceHolder) {
        holder = sentenceHolder;
    }

    @Override
    public void onClick(View view) {
        holder.sentenceView.performClick();
    }

}
