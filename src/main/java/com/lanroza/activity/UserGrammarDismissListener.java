/*
 * When the grammar popup closes, restores full window opacity, reloads page 1 and clears
 * favoriteBusy if it was set, and nulls the popup so the next item click builds a new one.
 */
package com.lanroza.activity;

import android.widget.PopupWindow;

import cn.zalnera.CommonUtils;

class UserGrammarDismissListener implements PopupWindow.OnDismissListener {
    final UserGrammarActivity grammarActivity;

    UserGrammarDismissListener(UserGrammarActivity activity) {
        this.grammarActivity = activity;
    }

    @Override
    public void onDismiss() {
        CommonUtils.setWindowAlpha(1.0f, grammarActivity.getWindow());

        if (grammarActivity.favoriteBusy) {
            grammarActivity.loadPage(1);
            grammarActivity.favoriteBusy = false;
        }
        grammarActivity.popupWindow = null;
    }
}
