/*
 * Clickable text span for the VIP screen. A tap opens DocumentActivity with type "user_agreement".
 * The colour and context go to the MyClickable parent.
 */
package com.lanroza.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralvelin.lanroza.views.MyClickable;

class UserAgreementClickable extends MyClickable {

    final VipActivity activity;

    UserAgreementClickable(VipActivity activity, Context context, int color) {
        super(context, color);
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, DocumentActivity.class);
        intent.putExtra("type", "user_agreement");
        activity.startActivity(intent);
    }
}
