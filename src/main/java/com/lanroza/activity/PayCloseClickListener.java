/*
 * Click listener that closes the pay screen with RESULT_OK, so the caller receives an OK result
 * whenever the user closes it.
 */
package com.lanroza.activity;

import android.app.Activity;
import android.view.View;

class PayCloseClickListener implements View.OnClickListener {

    final PayActivity activity;

    PayCloseClickListener(PayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
