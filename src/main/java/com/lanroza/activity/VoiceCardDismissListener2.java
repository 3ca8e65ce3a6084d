package com.lanroza.activity;

import android.widget.PopupWindow;

import cn.zalnera.CommonUtils;

/**
 * Closing the user popup restores full window opacity and clears activity.userPopup.
 */
class VoiceCardDismissListener2 implements PopupWindow.OnDismissListener {
    final VoiceCardDetailActivity activity;

    VoiceCardDismissListener2(VoiceCardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        CommonUtils.setWindowAlpha(1f, activity.getWindow());
        activity.userPopup = null;
    }
}
