/*
 * A clickable text span on the main screen that opens DocumentActivity with type user_agreement
 * when tapped. It starts the screen from the stored activity, not from the clicked view's context.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralvelin.lanroza.views.MyClickableSpan;

class MainUserAgreementLinkSpan extends MyClickableSpan {
    final MainActivity activity;

    MainUserAgreementLinkSpan(MainActivity activity, Context context, int textColor) {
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
