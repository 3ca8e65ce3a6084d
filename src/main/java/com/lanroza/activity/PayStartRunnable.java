/*
 * Starts the pay screen's loading animation whenever this Runnable is run.
 */
package com.lanroza.activity;

class PayStartRunnable implements Runnable {
    final PayActivity activity;

    PayStartRunnable(PayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.loadingAnimation.start();
    }
}
