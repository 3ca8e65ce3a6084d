/*
 * Handles the keyboard's search key on the word search screen: it hides the keyboard, then resets
 * paging and reloads the words.
 */
package com.lanroza.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import cn.zalnera.CommonUtils;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
    final SearchWordActivity activity;

    SearchEditorActionListener(SearchWordActivity searchWordActivity) {
        this.activity = searchWordActivity;
    }

    // Restarts the search from the first page.
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            CommonUtils.hideKeyboard(this.activity, v);
            // Setting offset to 0 and clearing books before loadWords makes the load start from
            // the beginning into an empty list.
            this.activity.offset = 0;
            this.activity.books.clear();
            this.activity.loadWords();
            // true consumes the search action; every other action returns false.
            return true;
        }
        return false;
    }
}
