/*
 * On every scroll change of the voice card screen, asks CommonUtils to hide the keyboard for both
 * contentEdit and sourceEdit; the scroll offsets are ignored.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.views.OnScrollChangedListener;

import cn.zalnera.CommonUtils;

class ScrollSyncListener implements OnScrollChangedListener {
    final VoiceCardActivity activity;

    ScrollSyncListener(VoiceCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollChanged(int x, int y) {
        CommonUtils.hideKeyboard(activity, activity.contentEdit);
        CommonUtils.hideKeyboard(activity, activity.sourceEdit);
    }
}
