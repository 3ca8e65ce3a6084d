/*
 * Requests the next page of translations once the list has been scrolled to its last row.
 */
package com.ralvelin.lanroza.card;

import android.widget.AbsListView;

// Listener, 在ListView滚到最后一项时，调用loadTranslations加载更多翻译
class LoadMoreScrollListener implements AbsListView.OnScrollListener {
    final CardAdapter owner;

    LoadMoreScrollListener(CardAdapter outer) {
        owner = outer;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 没有更多数据或正在加载时，不加载
        if (!owner.hasMore || owner.loading) {
            // onScroll fires many times per fling, so this guard stops duplicate requests while
            // one is still loading.
            return;
        }
        // With firstVisibleItem 10, visibleItemCount 5 and totalItemCount 15, 15 >= 15 holds, so
        // page loadedPage + 1 is requested.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            // 滚到底部了
            owner.loadTranslations(owner.loadedPage + 1);
        }
    }
}
