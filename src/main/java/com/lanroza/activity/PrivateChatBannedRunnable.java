/*
 * Shows a red Sneaker notice that the user's private chat is blocked. The message is a fixed
 * prefix followed by currentUser's block end value.
 */
package com.lanroza.activity;

import com.ralvelin.lanroza.R;
import com.irozon.sneaker.Sneaker;

import cn.zalnera.RequestFactory;

class PrivateChatBannedRunnable implements Runnable {

    final PrivateChatActivity activity;

    PrivateChatBannedRunnable(PrivateChatActivity privateChatActivity) {
        activity = privateChatActivity;
    }

    @Override
    public void run() {
        Sneaker.with(activity)
                .setTitle(activity.getString(R.string.note), R.color.red)
                .setMessage(RequestFactory.messageBuilder("你的私聊功能被禁止到")
                        .append(activity.currentUser.getBlock_end()).toString(), R.color.red)
                .autoHide(true)
                .setIcon(R.drawable.error, R.color.red, false)
                .sneak(R.color.green_500);
    }

}
