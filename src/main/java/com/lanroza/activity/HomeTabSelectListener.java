/*
 * Reacts to home tab changes. A new selection first uploads words when tab 1 is being left, then
 * records the tab in currentTab, selectedTab and lastTab. After that it broadcasts a course
 * animation request when tab 0 opens, refreshes the tab state and the class tab, and picks the
 * status bar color. Reselecting the tab held in lastTab broadcasts a refresh carrying that tab's
 * index.
 */
package com.lanroza.activity;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanroza.utils.AppHelper;
import com.flyco.tablayout.listener.OnTabSelectListener;
import cn.zalnera.RequestFactory;

class HomeTabSelectListener implements OnTabSelectListener {
    final HomeActivity activity;

    HomeTabSelectListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabSelect(int index) {
        // Leaving the word book sends the words not yet uploaded.
        if (activity.currentTab == 1 && index != 1) {
            activity.uploadWords();
        }

        activity.currentTab = index;
        activity.selectedTab = index;

        // After this step lastTab equals currentTab, so reselecting the same tab later matches it
        // in onTabReselect.
        if (activity.lastTab != activity.currentTab) {
            activity.lastTab = activity.currentTab;
        }


        if (activity.currentTab == 0) {
            Intent broadcast = RequestFactory.createIntent("com.ralvelin.lanroza.COURSE_FRAGMENT_ANIM");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcast);
        }

        activity.updateTabState();
        activity.initClassTab(index);

        // Tabs 0 and 1 get the status bar color 0xfff1f2f3 and every other tab gets white; the
        // last argument is 0 in both cases.
        if (activity.currentTab == 0 || activity.currentTab == 1) {
            AppHelper.setStatusBarColor2(activity, 0xfff1f2f3, 0);
        } else {
            AppHelper.setStatusBarColor2(activity, 0xffffffff, 0);
        }
    }

    @Override
    public void onTabReselect(int index) {
        // When lastTab differs, the reselect only records the index, so the next reselect of that
        // tab sends the refresh.
        if (index == activity.lastTab) {
            Intent refreshIntent = RequestFactory.createIntent("com.ralvelin.lanroza.FRAGMENT_REFRESH");
            refreshIntent.putExtra("type", activity.lastTab);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(refreshIntent);
        } else {
            activity.lastTab = index;
        }
    }
}
