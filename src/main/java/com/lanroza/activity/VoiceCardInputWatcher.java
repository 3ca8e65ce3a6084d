/*
 * Enables the record button while the input holds non-blank text or the activity is in offline
 * speech mode. In that case the button gets the activity as its click listener and full opacity.
 * Otherwise its listener is removed, and both it and tipView fade to 0.3.
 */
package com.lanroza.activity;

import android.text.Editable;
import android.text.TextWatcher;

import cn.zalnera.AppUtils;

class VoiceCardInputWatcher implements TextWatcher {
    final VoiceCardActivity activity;

    VoiceCardInputWatcher(VoiceCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        float alpha;
        // Offline speech enables recording even while the text is empty.
        if (!AppUtils.isBlank(s.toString()) || activity.isOfflineSpeech()) {
            alpha = 1.0F;
            activity.recordButton.setOnClickListener(activity);
        } else {
            alpha = 0.3F;
            activity.recordButton.setOnClickListener(null);
        }
        activity.recordButton.setAlpha(alpha);
        activity.tipView.setAlpha(alpha);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
