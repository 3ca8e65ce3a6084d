package com.lanroza.activity;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AbsListView;

import cn.zalnera.AppUtils;
import cn.zalnera.CommonUtils;
import com.ralvelin.lanroza.R;

/**
 * Fades the top bar in as the album list scrolls, and asks for more items near the end of the
 * list.
 */
class AlbumScrollListener implements AbsListView.OnScrollListener {

    final AlbumActivity albumActivity;

    AlbumScrollListener(AlbumActivity albumActivity) {
        this.albumActivity = albumActivity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Each event first resets to white icons and an empty title. Only the fully opaque range
        // restores dark colours and the title, so the style always matches the current offset
        // without tracking earlier state.
        int scrollY = CommonUtils.getListScrollOffset(albumActivity.listView);
        albumActivity.backButton.setImageResource(R.drawable.icon_back_white);
        albumActivity.editButton.setTextColor(ContextCompat.getColor(albumActivity, R.color.white));
        albumActivity.actionButton.setTextColor(ContextCompat.getColor(albumActivity, R.color.white));
        albumActivity.toolbarTitle.setText("");
        // Alpha steps every 100 px: 550 or less gives 0, 551 to 649 gives 0.2, and 950 or more
        // gives 1. For example, a scrollY of 700 gives 0.4.
        if (scrollY > 550 && scrollY < 650) {
            albumActivity.topBar.setAlpha(0.2F);
        } else if (scrollY >= 650 && scrollY < 750) {
            albumActivity.topBar.setAlpha(0.4F);
        } else if (scrollY >= 750 && scrollY < 850) {
            albumActivity.topBar.setAlpha(0.6F);
        } else if (scrollY >= 850 && scrollY < 950) {
            albumActivity.topBar.setAlpha(0.8F);
        } else if (scrollY >= 950) {
            albumActivity.topBar.setAlpha(1.0F);
            albumActivity.backButton.setImageResource(R.drawable.icon_back);
            albumActivity.editButton.setTextColor(ContextCompat.getColor(albumActivity, R.color.colorPrimaryDark));
            albumActivity.actionButton.setTextColor(ContextCompat.getColor(albumActivity, R.color.colorPrimaryDark));
            if (albumActivity.album != null && !AppUtils.isBlank(albumActivity.album.title)) {
                albumActivity.toolbarTitle.setText(albumActivity.album.title);
            }
        } else {
            albumActivity.topBar.setAlpha(0F);
        }
        // onScroll fires repeatedly. The loading flag stops duplicate requests while the last item
        // is visible, and loadAlbumCards receives the current minTime.
        if (albumActivity.pending && !albumActivity.loading && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
            albumActivity.loadAlbumCards(albumActivity.minTime);
        }
    }

}
