/*
 * When the voice wall popup closes, this sets the window alpha back to 1 and clears popupWindow.
 */
package com.lanroza.activity;

import android.widget.PopupWindow;

import cn.zalnera.CommonUtils;

class VoiceWallPopupDismissListener implements PopupWindow.OnDismissListener {

    final VoiceWallActivity.VoiceWallState outer;

    VoiceWallPopupDismissListener(VoiceWallActivity.VoiceWallState voiceWallState) {
        outer = voiceWallState;
    }

    @Override
    public void onDismiss() {
        CommonUtils.setWindowAlpha(1f, outer.activity.getWindow());
        // With the reference cleared, a later null check on popupWindow finds no open popup.
        outer.popupWindow = null;
    }

}
