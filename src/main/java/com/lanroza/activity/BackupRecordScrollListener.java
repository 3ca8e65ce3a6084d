/*
 * Hides the backup record screen's to-top button each time the RecyclerView's scroll state
 * changes.
 */
package com.lanroza.activity;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class BackupRecordScrollListener extends RecyclerView.OnScrollListener {
    final BackupRecordActivity activity;

    BackupRecordScrollListener(BackupRecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // This runs for every state, idle included, so nothing in this listener ever makes the
        // button visible again.
        activity.toTopButton.setVisibility(View.GONE);
    }
}
