package com.lanroza.activity;

import android.os.Handler;
import android.widget.ListView;

import com.zalnera.handmark.pulltorefresh.library.PullToRefreshBase;

class NotificationRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
        final NotificationActivity activity;

    NotificationRefreshListener(NotificationActivity activity) {
        this.activity = activity;
    }

    @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // The no-argument Handler binds to the calling thread's looper. After 300 ms it
            // reloads on that thread, refreshes the adapter, then ends the refresh on the list.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.loadNotifications();
                    activity.adapter.notifyDataSetChanged();
                    activity.pullListView.onRefreshComplete();
                }
            }, 300);
        }
    }
