/*
 * Sets the window alpha back to 1 when the user popup closes, and clears the activity's userPopup
 * field so it no longer refers to that popup.
 */
package com.lanroza.activity;

import android.widget.PopupWindow;

import cn.zalnera.CommonUtils;

class VoiceCardUserPopupDismissListener implements PopupWindow.OnDismissListener {
    final VoiceCardDetailActivity activity;

    VoiceCardUserPopupDismissListener(VoiceCardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        CommonUtils.setWindowAlpha(1f, activity.getWindow());
        activity.userPopup = null;
    }
}
