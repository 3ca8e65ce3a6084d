/*
 * Timer tick that adds 1000 ms to the voice wall's elapsedTime and sends the new total to the
 * handler as message 1, under the key "time".
 */
package com.lanroza.activity;

import android.os.Bundle;
import android.os.Message;

import java.util.TimerTask;

class VoiceWallTimerTask extends TimerTask {

    final VoiceWallActivity.VoiceWallState outer;

    VoiceWallTimerTask(VoiceWallActivity.VoiceWallState voiceWallState) {
        outer = voiceWallState;
    }

    @Override
    public void run() {
        // Each tick counts as one second; for example, after three ticks "time" holds 3000.
        outer.elapsedTime += 1000;
        // The TimerTask runs on the timer's thread, so the count is passed through the handler
        // instead of touching views here.
        Message message = new Message();
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putLong("time", outer.elapsedTime);
        message.setData(bundle);
        outer.handler.sendMessage(message);
    }

}
