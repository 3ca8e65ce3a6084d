/*
 * Timer task that advances the voice card's play position by one second on each run. It then posts
 * the new position to the activity's timeHandler as message what 1, with a "time" long extra.
 */
package com.lanroza.activity;

import android.os.Bundle;
import android.os.Message;

import java.util.TimerTask;

class CardTimerTask extends TimerTask {

    final VoiceCardDetailActivity activity;

    CardTimerTask(VoiceCardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // TimerTask runs on the Timer's thread. Three runs starting from 0 send 1000, 2000 and
        // then 3000.
        activity.playPosition += 1000;
        Message message = new Message();
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putLong("time", activity.playPosition);
        message.setData(bundle);
        activity.timeHandler.sendMessage(message);
    }
}
