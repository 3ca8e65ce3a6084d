/*
 * Switches MainActivity from the splash layout to the welcome layout. The splash layout is set to
 * GONE, so it takes up no space, and the welcome layout is shown.
 */
package com.lanroza.activity;

import android.view.View;

class ShowTabRunnable implements Runnable {

    final MainActivity activity;

    ShowTabRunnable(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void run() {
        activity.splashLayout.setVisibility(View.GONE);
        activity.welcomeLayout.setVisibility(View.VISIBLE);
    }

}
