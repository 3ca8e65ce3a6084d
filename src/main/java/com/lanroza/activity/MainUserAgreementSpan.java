/*
 * Turns a stretch of text on the main screen into a link whose tap launches DocumentActivity with
 * the extra type set to user_agreement. The context and color go only to the span's superclass.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralvelin.lanroza.views.MyClickableSpan;

class MainUserAgreementSpan extends MyClickableSpan {
    final MainActivity activity;

    MainUserAgreementSpan(MainActivity activity, Context context, int textColor) {
        super(context, textColor);
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull View view) {
        Intent userAgreement = new Intent(activity, DocumentActivity.class);
        userAgreement.putExtra("type", "user_agreement");
        activity.startActivity(userAgreement);
    }
}
