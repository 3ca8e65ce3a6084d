/*
 * On every click, hands the voice wall activity's cardMap to CommonUtils.mergeJsonMaps, whichever
 * view was clicked.
 */
package com.lanroza.activity;

import android.view.View;

import cn.zalnera.CommonUtils;

class VoiceWallClickListener implements View.OnClickListener {
    final VoiceWallActivity activity;

    VoiceWallClickListener(VoiceWallActivity voiceWallActivity) {
        this.activity = voiceWallActivity;
    }

    @Override
    public void onClick(View v) {
        CommonUtils.mergeJsonMaps(this.activity.cardMap);
    }
}
