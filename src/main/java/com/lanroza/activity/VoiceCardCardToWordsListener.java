/*
 * Long-press handler that opens CardToWordsActivity for the activity's card, passing its content,
 * id and language as extras.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.view.View;

class VoiceCardCardToWordsListener implements View.OnLongClickListener {
    final VoiceCardDetailActivity voiceCardActivity;

    VoiceCardCardToWordsListener(VoiceCardDetailActivity activity) {
        this.voiceCardActivity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        Intent intent = new Intent(this.voiceCardActivity, CardToWordsActivity.class);
        intent.putExtra("content", this.voiceCardActivity.card.content);
        intent.putExtra("card_id", this.voiceCardActivity.card.card_id);
        intent.putExtra("lang", this.voiceCardActivity.card.lang);
        this.voiceCardActivity.startActivity(intent);
        // Returning false leaves the long press unconsumed, so the view's click handling may still
        // run on release.
        return false;
    }
}
