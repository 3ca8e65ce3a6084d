/*
 * Handles the response to the voice card request. It logs the raw body, parses it as a JSONResult
 * of UserVoiceCard, and fills the content and source fields. When the activity's flag is 0, it
 * also switches the recording controls to show the existing recording and adopts the card's audio
 * as the current audio path.
 */
package com.lanroza.activity;

import android.util.Log;
import android.view.View;

import cn.zalnera.AppUtils;
import com.ralvelin.lanroza.model.JSONResult;
import com.ralvelin.lanroza.model.UserVoiceCard;
import com.lanroza.utils.ResultListener;
import cn.zalnera.RequestFactory;

class VoiceCardLoadCallback implements ResultListener {
    final VoiceCardActivity activity;

    VoiceCardLoadCallback(VoiceCardActivity voiceCardActivity) {
        this.activity = voiceCardActivity;
    }

    @Override
    public void onReqSuccess(Object obj) {
        String json = (String) obj;
        Log.d("dbg", "onReqSuccess: " + json);
        if (!AppUtils.isBlank(json)) {
            JSONResult<UserVoiceCard> result = (JSONResult) RequestFactory.fromJson(json, new UserVoiceCardTypeToken(this).getType());
            // Unless the body is non-blank, the parse result is non-null, the code is 0 and the
            // data is non-null, the screen is left unchanged.
            if (result != null && result.code == 0) {
                UserVoiceCard data = result.data;
                if (data != null) {
                    // The card is stored first, because the lines below read its content, source
                    // and audio through this activity field.
                    this.activity.userVoiceCard = data;
                    this.activity.contentEdit.setText(this.activity.userVoiceCard.content);
                    this.activity.sourceEdit.setText(this.activity.userVoiceCard.source);
                    // With flag 0, the re-record, send and play controls are shown, the plain
                    // record button is removed and the tip is emptied; other flag values keep the
                    // current controls.
                    if (this.activity.flag == 0) {
                        this.activity.reRecordButton.setVisibility(View.VISIBLE);
                        this.activity.sendButton.setVisibility(View.VISIBLE);
                        this.activity.playButton.setVisibility(View.VISIBLE);
                        this.activity.startRecordLayout.setVisibility(View.VISIBLE);
                        this.activity.recordButton.setVisibility(View.GONE);
                        this.activity.tipView.setText("");
                        this.activity.audioPath = this.activity.userVoiceCard.audio;
                    }
                }
            }
        }
    }

    @Override
    public void onReqFailed(Object obj) {
        String json = (String) obj;

    }
}
