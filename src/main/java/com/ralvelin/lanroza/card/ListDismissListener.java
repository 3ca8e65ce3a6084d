/*
 * When the translations popup closes, it restores full window opacity and drops the popup
 * reference. It also resets paging to before the first page (loadedPage 0, requestPage 1, not
 * loading, no more pages) and empties the translation list.
 */
package com.ralvelin.lanroza.card;

import android.widget.PopupWindow;

import cn.zalnera.CommonUtils;

// Listener，当“查看翻译”模块的popup消失时，清空数据
class ListDismissListener implements PopupWindow.OnDismissListener {
    final CardAdapter owner;

    /**
     * Create a ListDismissListener instance.
     * @param outer outer CardAdapter instance.
     */
    ListDismissListener(CardAdapter outer) {
        owner = outer;
    }

    @Override
    public void onDismiss() {
        // 将窗口设置为不透明
        CommonUtils.setWindowAlpha(1.0f, owner.activity.getWindow());
        owner.translationPopup = null;
        owner.loadedPage = 0;
        owner.requestPage = 1;
        owner.loading = false;
        owner.hasMore = false;
        owner.translations.clear();
        // Notifies after clearing, so the list adapter stops showing rows that are no longer in
        // translations.
        owner.translationAdapter.notifyDataSetChanged();
    }
}
