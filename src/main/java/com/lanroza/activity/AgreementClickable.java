/*
 * Clickable text span for the registration screen: a tap starts DocumentActivity from the stored
 * RegisterActivity, passing the extra "type" set to "user_agreement".
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralvelin.lanroza.views.MyClickableSpan;

class AgreementClickable extends MyClickableSpan {
    final RegisterActivity activity;

    /**
     * The context only goes to the superclass; the separate activity reference is what launches
     * the intent.
     */
    AgreementClickable(RegisterActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        Intent mIntent = new Intent(activity, DocumentActivity.class);
        mIntent.putExtra("type", "user_agreement");
        activity.startActivity(mIntent);
    }
}
