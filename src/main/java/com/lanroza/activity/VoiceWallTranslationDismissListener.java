/*
 * When the voice wall's translation popup closes, restores full window alpha, clears the
 * activity's popup reference and resets the holder's paging to page 1 with an empty list.
 */
package com.lanroza.activity;

import android.widget.PopupWindow;

import cn.zalnera.CommonUtils;

class VoiceWallTranslationDismissListener implements PopupWindow.OnDismissListener {
    final VoiceWallActivity.VoiceWallState holder;

    VoiceWallTranslationDismissListener(VoiceWallActivity.VoiceWallState holder) {
        this.holder = holder;
    }

    @Override
    public void onDismiss() {
        CommonUtils.setWindowAlpha(1.0f, holder.activity.getWindow());
        holder.activity.translationPopup = null;
        holder.lastLoadedPage = 0;
        holder.requestPage = 1;
        holder.loading = false;
        holder.hasMore = false;
        // The adapter is notified after the clear so it drops the old rows; the next load then
        // starts from lastLoadedPage 0.
        holder.translations.clear();
        holder.translationAdapter.notifyDataSetChanged();
    }
}
