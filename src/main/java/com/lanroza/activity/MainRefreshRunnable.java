/*
 * Runnable that shows the main activity's agreement dialog whenever it runs, so that step can be
 * posted.
 */
package com.lanroza.activity;

class MainRefreshRunnable implements Runnable {
    final MainActivity activity;

    MainRefreshRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        this.activity.showAgreementDialog();
    }
}
