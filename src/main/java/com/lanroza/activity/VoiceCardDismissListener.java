/*
 * Resets the voice card screen's translation state when its translation popup closes.
 */
package com.lanroza.activity;

import android.widget.PopupWindow;

import cn.zalnera.CommonUtils;

class VoiceCardDismissListener implements PopupWindow.OnDismissListener {
    final VoiceCardDetailActivity activity;

    VoiceCardDismissListener(VoiceCardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        // Restores full window alpha, drops the popup reference and sets paging back to page 1
        // with nothing loaded, so the next opening starts from an empty list.
        CommonUtils.setWindowAlpha(1.0f, activity.getWindow());
        activity.translationPopup = null;
        activity.lastLoadedPage = 0;
        activity.requestPage = 1;
        activity.loadingFlag = false;
        activity.hasMore = false;
        // Clearing the translations list has to be followed by notifyDataSetChanged so the adapter
        // stops showing the removed rows.
        activity.translations.clear();
        activity.adapter.notifyDataSetChanged();
    }
}
